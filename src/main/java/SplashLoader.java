/*
 * The pause menu's first row (text 5) runs this on its own thread, while the menu waits a second:
 * it asks the phone to open the suite's web page (the MIDlet-Info-URL attribute), if it has one.
 * platformRequest may block, hence the thread; when it answers that the MIDlet must close first,
 * the MIDlet closes.
 */
final class SplashLoader implements Runnable {
    public void run() {
        try {
            String url = GloftFAF6.app.getAppProperty("MIDlet-Info-URL");
            if (url != null && GloftFAF6.app.platformRequest(url)) {
                GloftFAF6.app.destroyApp(true);
            }
        } catch (Exception e) {
        }
    }
}
