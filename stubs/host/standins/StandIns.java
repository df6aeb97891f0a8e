/*
 * The host's part (Robolectric stands in for Android here): the one place that brings up what the
 * app needs from outside before a screen starts. It registers the dashboard's tune with
 * Robolectric's MediaPlayer and starts, once, the stand-ins for the servers the app talks to: the
 * app's server (AppServer, http on port 80 and https on port 443) and Gmail's SMTP server
 * (GreenMail, SMTPS on port 465, account app.inbox@mail.example), on 127.0.0.1.
 *
 * The JVM needs (the pom's surefire argLine sets them):
 *   -Djdk.net.hosts.file=stubs/hosts (the code's host names resolve to this machine)
 *   -Djavax.net.ssl.trustStore=stubs/standins-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * and Robolectric's conscryptMode=OFF (robolectric.properties), so that the JDK's own TLS serves
 * both ends.
 *
 * The TLS material was made in stubs/ with:
 *   keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=standins.example" \
 *     -ext "SAN=dns:localhost,dns:www.app-server.example,dns:www.appserver.example,dns:www.mapdata.example,dns:www.search-service.example,dns:www.ratings-host.example,dns:www.ranking-service.example,dns:www.islandfood.example,dns:smtp.gmail.com,ip:127.0.0.1" \
 *     -storetype PKCS12 -keystore standins-keystore.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias standins -keystore standins-keystore.p12 -storepass changeit -file /tmp/standins.pem
 *   keytool -importcert -noprompt -alias standins -file /tmp/standins.pem -storetype PKCS12 -keystore standins-truststore.p12 -storepass changeit
 */
package standins;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dallatro.splashscreen.R;

import java.nio.file.Paths;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StandIns {

    private static AppServer appServer;
    private static GreenMail greenMail;

    /** Called before each test and by the start example; the servers start on the first call. */
    public static synchronized void start() {
        // Robolectric's MediaPlayer plays only media that its shadow knows (it forgets them after
        // each test): the dashboard's tune, one second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://dallatro.splashscreen/" + R.raw.folia_guachapp),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (appServer != null) {
            return;
        }
        try {
            appServer = new AppServer(Paths.get(System.getProperty("standins.seed", "stubs/guachinches.csv")));
            startAppServer();
            System.setProperty("greenmail.tls.keystore.file", AppServer.KEYSTORE);
            System.setProperty("greenmail.tls.keystore.password", AppServer.KEYSTORE_PASSWORD);
            greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
            greenMail.withConfiguration(GreenMailConfiguration.aConfig().withUser("app.inbox@mail.example", "YOUR_PASSWORD"));
            greenMail.start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-ins", e);
        }
    }

    /** The stand-in for smtp.gmail.com, to read the mails it received. */
    public static GreenMail greenMail() {
        return greenMail;
    }

    /** Takes the app's server off the air (http and https); its comments are kept. */
    public static synchronized void stopAppServer() {
        appServer.stop();
    }

    public static synchronized void startAppServer() throws Exception {
        appServer.start(80, 443);
    }
}
