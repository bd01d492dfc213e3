/**
 * Callbacks a screen gets for visibility, ticks, keys and drawing.
 */
public interface GameScreen {
	public void onShow();
	public void onHide();
	public void onResume();
	public void onTick();
	public void onKeyReleased(int keyCode);
	public void onKeyPressed(int keyCode);
	public void render(ImageBank imageBank);
}
