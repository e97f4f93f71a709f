/*
 * Types a YouTube id string as a video id, adding nothing beyond YouTubeId.
 */
package tice.twitterwalk.youtube;

public class VideoId extends YouTubeId{

	public VideoId(String pId) {
		super(pId);
	}

}
