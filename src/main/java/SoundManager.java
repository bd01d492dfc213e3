import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

// *** SOUND MUSIC MANAGER ***

/// Plays sound effects and music.
public class SoundManager implements SoundListener  {
    
    private static boolean soundEnabled = true;
    
    private static boolean vibrationEnabled = false;
    
    private static boolean started = false;
    
    /// Audio samples for sound effects and music
    private static Sound[] sounds = null;
    
    /// Currently playing sound identifier
    private static int currentSound = 0;
    
    private static SoundManager instance = null;
    
    private static boolean looping = false;
    
    protected SoundManager(short size) {
        sounds = new Sound[size];
        loadSettings();
        instance = this;
    }
    
    /// Loads a sound from the sound data file
    public static void loadSound(int id) {
        try {
            DataInputStream istream = RecordStoreUtil.openResource("/sound.dat");
            
            int[] offsets = new int[istream.readInt() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = istream.readInt();
            }
            byte[] data = new byte[offsets[id + 1] - offsets[id]];
            istream.skip(offsets[id]);
            istream.readFully(data);
    
                // Format 1
                sounds[id] = new Sound(data, 1);
                
                sounds[id].init(data, 1);
    
                sounds[id].setSoundListener(instance);
            
            istream.close();
            
        } catch (Exception e) {}
    }
    
    /// Plays a sound
    public static void playSound(int number, boolean loop) {
        if (soundEnabled) {
            try {
                stopSound(currentSound);

                if (sounds[number] == null) { // Not loaded initially
                    loadSound(number);
                }

                looping = loop;

                // 0 loops forever, 1 plays once
                if (loop) {
                    sounds[number].play(0);
                } else {
                    sounds[number].play(1);
                }

                currentSound = number;
            } catch (Exception e) {}
        }
    }
    
    /// Stops the sound if it is the current one
    public static void stopSound(int number) {
        if (currentSound == number) {
            if (sounds[number] != null) {
                looping = false;
                sounds[number].stop();
            }
        }
    }
    
    /// Stops the currently playing sound
    public static void stopAll() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[currentSound] != null) {
                looping = false;
                sounds[currentSound].stop();
            }
        }
    }
    
    /// Vibrate the device motor.
    public static void vibrate() {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(100, 200);
            } catch (Exception e) {}
        }
    }
    
    /// Load the state of the sound and vibration settings.  May disable both tones and vibration independently.
    private static void loadSettings() {
        if (RecordStoreUtil.recordStoreExists("GameEffect")) {
            byte[] data = RecordStoreUtil.readRecord("GameEffect", 1);
            byte[] record2 = RecordStoreUtil.readRecord("GameEffect", 2);
            
            setSoundEnabled(data[0] != 0);
            setVibrationEnabled(record2[0] != 0);
        } else { // First creation
            RecordStoreUtil.createRecordStore("GameEffect");
            RecordStoreUtil.addRecord("GameEffect", new byte[] { 1 });
            RecordStoreUtil.addRecord("GameEffect", new byte[1]);
        }
    }

    /// Whether sound is enabled
    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /// Enables or disables sound and stores the setting
    public static void setSoundEnabled(boolean enabled) {
        RecordStoreUtil.setRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
        soundEnabled = enabled;
        
        // Kill current sound
        if (!enabled) {
            stopSound(currentSound);
        }
    }

    /// Whether vibration is enabled
    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /// Enables or disables vibration and stores the setting
    public static void setVibrationEnabled(boolean enabled) {
        RecordStoreUtil.setRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
        vibrationEnabled = enabled;
    }

    public void soundStateChanged(Sound sound, int state) {
        // Restart music when it ends (state 1 is stopped)
        if (looping) {
            if (state == 1) {
                if (sounds[currentSound] != null) {
                    if (sound.equals(sounds[currentSound])) {
                        sound.play(0);
                    }
                }
            }
        }
    }
}
