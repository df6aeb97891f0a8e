package dallatro.splashscreen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
