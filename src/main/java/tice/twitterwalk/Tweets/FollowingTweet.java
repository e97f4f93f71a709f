/*
 * Friends list that shares all follower behaviour; the constructor's type argument keeps its rows
 * and requests apart.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;

public class FollowingTweet extends FollowersTweet {
	public FollowingTweet(int total,int index,Context context,String account, String password, int type,int tweetscount)
	{
		super(total,index,context,account,password,type,tweetscount);
		mTypeName="Following";
	}
}
