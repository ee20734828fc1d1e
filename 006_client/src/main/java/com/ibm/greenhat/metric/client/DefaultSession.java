/*
 * Keeps one process-wide websocket session and connects it lazily to a metric server through a
 * Tyrus ClientManager. getInstance returns an override session if one is set, which is
 * Session.NONE when METRIC_MODE is "off". Otherwise the first call resolves the endpoint from
 * METRIC_URL, builds a default SSL configuration, starts an asynchronous connect, and then returns
 * the shared session or throws the recorded error. setServerBase can switch the endpoint at
 * runtime, and closes and reconnects the same session when it is already connected. Endpoint, SSL
 * and error state change under the class monitor, while clientLock guards the client that the
 * session's close path also shuts down.
 */
package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.metric.client.impl.ReconnectPolicy;
import com.ibm.greenhat.metric.client.impl.ServerEndpoint;
import com.ibm.greenhat.metric.client.impl.SessionImpl;
import com.ibm.greenhat.metric.client.nls.GHMessages;
import com.ibm.greenhat.metric.client.util.Check;
import com.ibm.greenhat.metric.client.util.Provider;
import com.ibm.greenhat.metric.session.ApplicationCloseCodes;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.OnOpen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class DefaultSession {

    /**
     * setServerBase uses isEquivalent to skip a reconnect when it is given the same endpoint with
     * a matching configuration.
     */
    public interface SSLConfiguration {
        SSLContext getSSLContext();

        boolean hostVerificationEnabled();

        boolean isEquivalent(SSLConfiguration sslConfig);
    }

    /**
     * Marks "no server" when setServerBase gets a null base; createAndConnectClient compares by
     * identity, so only this exact instance suppresses connecting.
     */
    private static final URI PLACE_HOLDER_SERVER = URI.create("");
    /**
     * Null means the endpoint is not yet resolved; connectSession reads METRIC_URL only while this
     * is null, so an endpoint from setServerBase takes precedence.
     */
    private static volatile URI currentServer = null;
    private static volatile SSLConfiguration sslConfiguration = null;
    /**
     * Guards currentClient; both createAndConnectClient and DefaultSessionImpl.doClose take it, so
     * a client is not shut down while it is being replaced.
     */
    private static Object clientLock = new Object();
    private static ClientManager currentClient = null;
    private static boolean isConnected = false;

    /**
     * The provider reads currentServer on each call, so retries follow any later setServerBase
     * change; the policy is registered on every client as its reconnect handler.
     */
    private static final ReconnectPolicy reconnect = new ReconnectPolicy(new Provider<URI>() {

        @Override
        public URI get() {
            return currentServer;
        }
    });

    @ClientEndpoint
    public static class DefaultSessionImpl extends SessionImpl {

        private final ReconnectPolicy reconnect;

        public DefaultSessionImpl(ReconnectPolicy reconnect) throws IllegalArgumentException {
            super(null);
            this.reconnect = reconnect;
        }

        /**
         * Besides the normal close, shuts down whichever ClientManager is current, so closing the
         * session also stops its client.
         */
        @Override
        protected void doClose() {
            super.doClose();
            synchronized (clientLock) {
                if (currentClient != null) {
                    currentClient.shutdown();
                }
            }
        }

        @Override
        @OnOpen
        public void onOpen(jakarta.websocket.Session session) {
            // Tells the reconnect policy about each successful open, before the base class handles
            // the socket.
            reconnect.onOpen();
            super.onOpen(session);
        }
    }
    /**
     * One instance for the whole process; a server switch closes it and reconnects the same object
     * rather than replacing it.
     */
    private static final SessionImpl session = new DefaultSessionImpl(reconnect);

    /**
     * Evaluated once at class load: a METRIC_MODE of "off" in any letter case fixes Session.NONE,
     * so getInstance never connects; otherwise this stays null until setDefaultSession.
     */
    private static Session defaultSession = //
            MetricMode.OFF == MetricMode.fromString(EnvProperties.METRIC_MODE.get()) //
                    ? Session.NONE //
                    : null;

    /**
     * Each call builds a new client carrying the reconnect handler, the optional SSL engine and
     * the optional proxy; createAndConnectClient shuts down the previous one first.
     */
    private static ClientManager createClient() {
        ClientManager client = ClientManager.createClient();
        client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ReconnectHandler", reconnect);

        // The SSL engine is set for a wss server only: Tyrus uses a configured engine whatever the
        // scheme. createDefaultSSLConfiguration returns null when the SSL setup fails.
        if (sslConfiguration != null && "wss".equals(currentServer.getScheme())) {
            SslEngineConfigurator sslEngineConfig = new SslEngineConfigurator(sslConfiguration.getSSLContext());
            sslEngineConfig.setHostVerificationEnabled(sslConfiguration.hostVerificationEnabled());
            client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfig);
        }

        String proxy = System.getenv("http_proxy");
        if (Check.isNotBlank(proxy)) {
            client.getProperties().put("org.glassfish.tyrus.client.proxy", proxy);
        } else {
            String proxyHost = System.getProperty("http.proxyHost");
            if (Check.isNotBlank(proxyHost)) {
                String proxyPort = System.getProperty("http.proxyPort", "80");
                client.getProperties().put("org.glassfish.tyrus.client.proxy", "http://" + proxyHost + ":" + proxyPort);
            }
        }
        return client;
    }

    /**
     * Message from the last failed resolve or connect; getInstance throws it, and each connect
     * attempt clears it first.
     */
    private static volatile String error = null;

    private static String buildUrlErrorMessage(String url) {
        return MessageFormat.format(GHMessages.getString("DefaultSession.0"), url);
    }

    /**
     * Gets the instance of the default {@link Session}
     * 
     * @return the instance of the default {@link Session}
     */
    public synchronized static Session getInstance() throws IllegalStateException {
        if (defaultSession != null) {
            return defaultSession;
        }
        // isConnected is set only after a connect attempt that does not throw, so a failed first
        // attempt is retried on the next call.
        if (!isConnected) {
            connectSession();
        }
        // The connect is asynchronous, so a returned session may not be open yet.
        if (error == null) {
            return session;
        } else {
            throw new IllegalStateException(error);
        }
    }

    public synchronized static void setDefaultSession(Session session) {
        defaultSession = session;
    }

    /**
     * Specifies the HTTP URL for the server endpoint. Ignored when {@link EnvProperties#METRIC_URL} is set.
     * 
     * @param base
     *            the HTTP URL for the server endpoint or null for no server
     * @param configuration
     *            SSL configuration for non-http URLs
     * @throws IllegalArgumentException
     * @throws URISyntaxException
     */
    public static void setServerBase(URI base, SSLConfiguration configuration) throws IllegalArgumentException, URISyntaxException {
        // When METRIC_URL is set, the endpoint from the environment is final and calls here change
        // nothing.
        if (EnvProperties.METRIC_URL.get() != null) {
            return;
        }

        // A null base maps to the placeholder, which leaves the session with no client.
        URI newServerEndpoint = base == null ? PLACE_HOLDER_SERVER : ServerEndpoint.resolve(base);
        synchronized (DefaultSession.class) {
            // A null configuration matches only a null current one; otherwise the new
            // configuration's own isEquivalent decides.
            if (newServerEndpoint.equals(currentServer) && equivalentSSLConfigurations(configuration)) {
                return;
            }
            currentServer = newServerEndpoint;
            sslConfiguration = configuration;
            // Before the first connect, only the values are stored, and the first getInstance
            // connects to them without reading METRIC_URL.
            if (isConnected) {
                error = null;
                try {
                    // Closes with the switching-server code, then creates a new client for the
                    // same session. If this fails, isConnected stays true, so getInstance does not
                    // retry and keeps throwing the error until a later setServerBase succeeds.
                    session.doClose(ApplicationCloseCodes.CLOSE_SWITCHING_SERVER);
                    createAndConnectClient();
                } catch (DeploymentException e) {
                    error = e.toString();
                    Logger.getLogger(DefaultSession.class.getName()).log(Level.WARNING, MessageFormat.format(GHMessages.getString("DefaultSession.1"), newServerEndpoint.toASCIIString()), e);
                }
            }
        }
    }

    /**
     * Checks if the specified SSLConfiguration is equivalent to the current
     * SSLConfiguration.
     * 
     * @param newConfiguration
     *            to check
     * @return True if and only if the newConfiguration is equivalent to the current configuration. False otherwise.
     */
    private static boolean equivalentSSLConfigurations(SSLConfiguration newConfiguration) {
        if (newConfiguration == null) {
            return sslConfiguration == null;
        }

        return newConfiguration.isEquivalent(sslConfiguration);
    }

    /**
     * A malformed METRIC_URL sets error and leaves currentServer null, so no client is created on
     * this attempt.
     */
    private synchronized static void connectSession() {
        error = null;
        if (currentServer == null) {
            String metricServer = EnvProperties.METRIC_URL.get();
            try {
                currentServer = ServerEndpoint.resolve(metricServer == null ? null : new URI(metricServer));
                // This runs after currentServer is assigned, so the https check in the failure log
                // can see the new endpoint.
                sslConfiguration = createDefaultSSLConfiguration();
            } catch (IllegalArgumentException e) {
                error = buildUrlErrorMessage(metricServer);
            } catch (URISyntaxException e) {
                error = buildUrlErrorMessage(metricServer);
            }
        }

        if (currentServer != null) {
            try {
                createAndConnectClient();
                // The hook is added only once, because isConnected then keeps connectSession from
                // running again.
                session.addShutdownHook();
                isConnected = true;
            } catch (DeploymentException e) {
                error = e.toString();
            }
        }
    }

    /**
     * A non-blank METRIC_TRUSTSTORE is loaded with METRIC_PASSWORD; otherwise the platform's
     * default trust is used. Host verification is always on. Any failure, including an empty
     * protocol list, returns null, so createClient sets no SSL engine.
     */
    private static SSLConfiguration createDefaultSSLConfiguration() {
        String trustStorePath = EnvProperties.METRIC_TRUSTSTORE.get();

        try {
            TrustManager[] trustManagers;
            boolean userDefinedTruststore = trustStorePath != null && !trustStorePath.trim().isEmpty();

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (userDefinedTruststore) {
                factory.init(loadKeyStore(trustStorePath, EnvProperties.METRIC_PASSWORD.get()));
            } else {
                factory.init((KeyStore) null);
            }
            trustManagers = factory.getTrustManagers();

            final SSLContext ctx = SSLContext.getInstance(getDefaultSSLProtocol());
            ctx.init(null, trustManagers, new SecureRandom());
            return new SSLConfiguration() {

                @Override
                public SSLContext getSSLContext() {
                    return ctx;
                }

                @Override
                public boolean hostVerificationEnabled() {
                    return true;
                }

                @Override
                public boolean isEquivalent(SSLConfiguration sslConfig) {
                    // the default configuration is never treated as equivalent to another one
                    return false;
                }
            };

        } catch (Exception e) {
            // The warning is logged only for an https endpoint; failures for other schemes are
            // silent.
            if (currentServer != null && "https".equalsIgnoreCase(currentServer.getScheme())) {
                Logger.getLogger(DefaultSession.class.getName()).log(Level.WARNING, MessageFormat.format(GHMessages.getString("Failed to create SSLContext for connection to: {0}"), currentServer.toASCIIString()), e);
            }
            return null;
        }
    }

    private static String getDefaultSSLProtocol() throws NoSuchAlgorithmException {
        // Takes the first protocol that the default context offers; for example, {"TLSv1.3",
        // "TLSv1.2"} gives "TLSv1.3".
        return SSLContext.getDefault().getDefaultSSLParameters().getProtocols()[0];
    }

    private static KeyStore loadKeyStore(String path, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        InputStream is = null;

        // The store type is fixed to JKS. With a null password the store is loaded without an
        // integrity check, and the finally block closes the stream even when loading throws.
        KeyStore trustStore = KeyStore.getInstance("jks");
        try {
            is = new FileInputStream(path);
            trustStore.load(is, password == null ? null : password.toCharArray());
            return trustStore;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    private DefaultSession() {
    }

    /**
     * Keeps at most one client: the old one is always shut down and cleared, and a new one is made
     * only for a real endpoint.
     */
    private static final void createAndConnectClient() throws DeploymentException {
        synchronized (clientLock) {
            if (currentClient != null) {
                currentClient.shutdown();
                currentClient = null;
            }
            // This is an identity check against the placeholder instance; an equal but separate
            // empty URI would still create a client.
            if (currentServer != PLACE_HOLDER_SERVER) {
                currentClient = createClient();
                currentClient.asyncConnectToServer(session, currentServer);
            }
        }
    }

}
