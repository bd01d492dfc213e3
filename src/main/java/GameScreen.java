public interface GameScreen {
	public void onShow();
	public void onHide();
	public void onUpdate();
	public void onDestroy();
	public void onKeyReleased(int keyCode);
	public void onKeyPressed(int keyCode);
	public void render(ImageBank imageBank);
}
