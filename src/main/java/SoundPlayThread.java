// Loads (if needed) and plays the current sound of a SoundManager in its own thread
class SoundPlayThread extends Thread {
	private final SoundManager manager;

	SoundPlayThread(SoundManager manager) {
		this.manager = manager;
	}

	public void run() {
		if (SoundManager.getSounds(manager)[SoundManager
				.getCurrent(this.manager)][2] == 1)
			SoundManager.playSoundOf(manager,
					SoundManager.getCurrent(this.manager));
		else {
			SoundManager.loadSound(manager,
					SoundManager.getCurrent(this.manager));
			SoundManager.playSoundOf(manager,
					SoundManager.getCurrent(this.manager));
		}
	}
}
