/*
 * Stand-in for the host platform's kd.bos.logging.LogFactory: hands each log on to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.logp(Level.INFO, type.getName(), null, message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.logp(Level.SEVERE, type.getName(), null, message, throwable);
            }
        };
    }
}
