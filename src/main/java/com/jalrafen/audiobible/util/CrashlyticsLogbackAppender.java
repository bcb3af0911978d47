/*
 * Logback appender that forwards WARN-and-higher log events to Firebase Crashlytics. Each such
 * event is added to the Crashlytics log as "LEVEL logger - message". ERROR events that carry a
 * throwable also record it as a non-fatal exception, unless it is one of several network failure
 * types. Any exception raised inside the appender is swallowed, so a logging call never fails
 * because of Crashlytics.
 */
package com.jalrafen.audiobible.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLException;

public class CrashlyticsLogbackAppender extends AppenderBase<ILoggingEvent>
{
    @Override
    public final void append(ILoggingEvent eventObject) {
        final ILoggingEvent event = eventObject;
        // Events below WARN are ignored entirely.
        if(event.getLevel().isGreaterOrEqual(Level.WARN)) {
            try {
                final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                final String message = event.getLevel() + " " + event.getLoggerName() + " - " + event.getFormattedMessage();
                // Record the message as a breadcrumb, timestamped relative to the core's start time.
                crashlytics.log(message);
                final IThrowableProxy throwableProxy = event.getThrowableProxy();
                // Only ERROR events whose proxy is a ThrowableProxy give access to the original
                // Throwable; other proxy types are skipped.
                if(event.getLevel().isGreaterOrEqual(Level.ERROR) && throwableProxy instanceof ThrowableProxy) {
                    // The event contains a throwable.
                    final Throwable previousEventException = ((ThrowableProxy) throwableProxy).getThrowable();
                    if(previousEventException != null) {
                        // Log the throwable only if it is not one of the restricted types.
                        boolean isRestricted = previousEventException instanceof UnknownHostException;
                        if(!isRestricted) {
                            isRestricted = previousEventException instanceof SocketTimeoutException;
                        }
                        if(!isRestricted) {
                            isRestricted = previousEventException instanceof ConnectException;
                        }
                        if(!isRestricted) {
                            isRestricted = previousEventException instanceof SocketException;
                        }
                        if(!isRestricted) {
                            isRestricted = previousEventException instanceof SSLException;
                        }
                        if(!isRestricted) {
                            // Matched by class name, so no compile-time reference to that class is
                            // needed.
                            isRestricted = "android.system.GaiException".equals(previousEventException.getClass().getName());
                        }

                        if(!isRestricted) {
                            final Map<String, String> emptyMap = Collections.emptyMap();
                            crashlytics.recordException(previousEventException);
                        }
                    }
                }
            } catch(Exception ignored) {
            }
        }
    }
}
