package tice.twitterwalk;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
