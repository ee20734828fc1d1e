/*
 * Tells the Tyrus client manager how long to wait before reconnecting and whether to try again,
 * and logs connection changes without repeating itself. onDisconnect selects a fast retry delay,
 * which a later connect failure turns back to slow. lastLog holds the last logged state, so
 * identical open or failure reports are written once, and a disconnect clears it so the next
 * report is logged again.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.nls.GHMessages;
import com.ibm.greenhat.metric.client.util.Provider;
import com.ibm.greenhat.metric.session.ApplicationCloseCodes;

import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;

import java.net.ConnectException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.tyrus.client.ClientManager;

public final class ReconnectPolicy extends ClientManager.ReconnectHandler {
    private final Provider<URI>          endpoint;
    private volatile boolean             fastReconnect = false;
    private volatile boolean             firstOpen = true;
    private volatile List<String>        lastLog = Collections.emptyList();

    public ReconnectPolicy(Provider<URI> uriProvider) {
        endpoint = uriProvider;
    }

    @Override
    public long getDelay() {
        if (fastReconnect) {
            // nextInt(6) gives 0 to 5, so the fast delay is 5 to 10, and the slow branch gives 40
            // to 60. The random spread staggers clients that lost the same server.
            return 5 + new Random().nextInt(6);
        }
        return 40 + new Random().nextInt(21);
    }

    public void onOpen() {
        List<String> state = Arrays.asList(MessageFormat.format(GHMessages.getString("ReconnectPolicy.0"), //$NON-NLS-1$
                endpoint.get().toASCIIString()));
        if (!state.equals(lastLog)) {
            lastLog = state;
            // The first open logs at INFO, and later opens are reconnections and log at WARNING.
            Logger.getLogger(ReconnectPolicy.class.getName()).log(firstOpen ? Level.INFO : Level.WARNING, state.get(0));
            firstOpen = false;
        }
    }

    @Override
    public boolean onConnectFailure(Exception exception) {
        // Unwrapping lets a plain ConnectException be logged as one line without a stack trace,
        // while other failures keep theirs.
        if (exception instanceof DeploymentException && exception.getCause() instanceof ConnectException) {
            exception = (Exception) exception.getCause();
        }
        List<String> state = Arrays.asList(MessageFormat.format(GHMessages.getString("ReconnectPolicy.1"), //$NON-NLS-1$
                endpoint.get().toASCIIString()), exception.toString());
        if (!state.equals(lastLog)) {
            lastLog = state;
            if (exception instanceof ConnectException) {
                Logger.getLogger(ReconnectPolicy.class.getName()).log(Level.WARNING, state.get(0));
            } else {
                Logger.getLogger(ReconnectPolicy.class.getName()).log(Level.WARNING, state.get(0), exception);
            }
        }
        fastReconnect = false;
        // Returning true keeps retrying after every connect failure.
        return true;
    }

    @Override
    public boolean onDisconnect(CloseReason closeReason) {
        lastLog = Collections.emptyList();
        Logger.getLogger(ReconnectPolicy.class.getName()).log(Level.WARNING, closeReason.toString());
        fastReconnect = true;
        // Closing to switch server stops reconnecting. Any other code reconnects.
        return closeReason.getCloseCode().getCode() != ApplicationCloseCodes.CLOSE_SWITCHING_SERVER;
    }
}
