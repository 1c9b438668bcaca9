/*
 * Hands out one shared portal connection, created on the first request; the lock stops concurrent
 * first calls from creating two.
 */
package com.calvonex.target;

import com.calvonex.portal.SGXXPortalConnection;

public class Portal {
        private static SGXXPortalConnection connection = null;
        public static synchronized SGXXPortalConnection getConnection() {
                if (connection == null) {
                        connection = new SGXXPortalConnection();
                }
                return connection;
        }
}
