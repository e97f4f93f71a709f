package tice.twitterwalk.youtube;

/**
 * A YouTube id; the subclass says whether it names a video or a playlist.
 */
public abstract class YouTubeId {

	private final String mId;

	public YouTubeId(String pId) {
		mId = pId;
	}

	public String getId() {
		return mId;
	}
}
