/*
 * Types a YouTube id string as a playlist id, adding nothing beyond YouTubeId.
 */
package tice.twitterwalk.youtube;

public class PlaylistId extends YouTubeId{

	public PlaylistId(String pId) {
		super(pId);
	}

}
