/**
 * Keeps one sprite's position and animation frame, and draws it through GameUtil. reset must run
 * before update for type 0, since direction starts at 0 and speed*0 leaves the sprite still. Type
 * 0 then patrols horizontally, and type 2 steps its frames and path offsets. draw shows frame
 * baseFrame+frameStep, centered on the current path offset when both offset arrays are set,
 * otherwise with its top-left at the current position.
 */
public class AnimatedSprite {
	
	public int startX = 0;
	public int startY = 0;
	public int range = 0;
	public int pathLength = 0;
	public int speed = 0;
	public int spareL = 0;
	public int type = 0;
	private int currentX = 0;
	private int currentY = 0;
	private int direction = 0;
	private int spareH = 0;
	private int[] offsetsX = null;
	private int[] offsetsY = null;
	private int pathIndex = 0;
	private int frameStep = 0;
	private int baseFrame;//index of first frame in animation
	private int frameCount = 0;
	
	public AnimatedSprite(int type, int baseFrame, int frameCount) {
		this.type = type;
		this.baseFrame = baseFrame;
		this.frameCount = frameCount;
	}
	
	public AnimatedSprite(int type, int baseFrame, int frameCount, int[] offsetsX, int[] offsetsY) {
		this(type, baseFrame, frameCount);
		this.offsetsX = offsetsX;
		this.offsetsY = offsetsY;
	}
	
	public void reset() {
		currentX = startX;
		currentY = startY;
		switch (type) {
			case 0:
				direction = 1;
				break;
		}
	}
	
	public void advanceFrame() {
		if (++frameStep >= frameCount) {
			frameStep = 0;
		}
		// pathIndex wraps on the length of offsetsX, so offsetsY must be at least as long for draw
		// to stay in bounds.
		if (offsetsX != null && ++pathIndex >= offsetsX.length) {
			pathIndex = 0;
		}
	}
	
	/**
	 * Clamps into 0..frameCount-1, e.g. with frameCount 4 a request for 7 shows step 3.
	 */
	public void setFrame(int frame) {
		if (frame < 0) {
			frameStep = 0;
		} else if (frame >= frameCount) {
			frameStep = frameCount-1;
		} else {
			frameStep = frame;
		}
	}
	
	public void update() {
		switch (type) {
			case 0:
				//change x depending on direction
				currentX = currentX + (speed*direction);
				// Multiplying by direction makes one test cover both bounds. With startX 10 and
				// range 20 it turns back once currentX passes 30 going right, or drops below -10
				// going left.
				if (currentX*direction > (startX+range*direction)*direction) {
					direction = direction * -1;
				}
				break;
			case 2:
				if (offsetsX == null || pathIndex < offsetsX.length) {
					advanceFrame();
				}
				break;
		}
	}
	
	public void draw(ImageBank imageBank) {
		int drawX, drawY;
		if (offsetsX != null && offsetsY != null) {
			drawX = currentX+offsetsX[pathIndex]-GameUtil.sprites[baseFrame+frameStep].width/2;
			drawY = currentY+offsetsY[pathIndex]-GameUtil.sprites[baseFrame+frameStep].height/2;
		} else {
			drawX = currentX;
			drawY = currentY;
		}
		GameUtil.drawSprite(imageBank, drawX, drawY, baseFrame+frameStep);
	}
}
