/*
 * Checks what the app's HTTP error handling shows the user. A 401 on an account load clears the
 * auth key from both memory and the stored user row and broadcasts ShowLogin, while a 401 at login
 * gives the wrong-code alert. Other statuses come from a JDK HttpServer whose status and body the
 * test sets before each call, and the Alert broadcast's text is compared.
 */
package com.allator.loaders.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allator.JobTest;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ServiceLoader;
import com.allator.loaders.UserInfoLoader;
import com.allator.loaders.UserRegLoginLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The answers to HTTP errors: 401s from the stub server, the rest from a server of fixed answers. */
public class BaseHandlerTest extends JobTest {

    @Test
    public void unauthorizedEndsTheSessionOrRejectsTheCode() {
        UserInfo user = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        // Both the stored row and, after setStaticFields, UserInfo's static fields hold the
        // expired key, so the load must clear both.
        user.setAuthKey("expired");
        DaoUtils.createOrUpdateUserInfo(user);
        user.setStaticFields();
        await(() -> new UserInfoLoader(context).loadAccount(context), ActionsEnum.ShowLogin);
        assertNull(UserInfo.AUTH_KEY);
        assertNull(DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getAuthKey());

        assertEquals(context.getString(R.string.wrong_pass),
                alert(() -> new UserRegLoginLoader(context).login(79001234567L, "00000")));
    }

    @Test
    public void errorBodiesAreShown() throws Exception {
        // Status code at index 0 and body at index 1; the handler reads them on each request, so
        // the test can change the answer between calls.
        String[] answer = new String[2];
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fixed.start();
        // Points the app at the fixed server; JobTest sets this property again before each test.
        System.setProperty(ConnectionManager.SERVER_PROPERTY, "http://127.0.0.1:" + fixed.getAddress().getPort());
        Runnable job = () -> new ServiceLoader(context).loadServiceData();
        try {
            answer[0] = "502";
            answer[1] = "Сервер на обслуживании";
            assertEquals("Сервер на обслуживании", alert(job));
            answer[0] = "400";
            answer[1] = "{\"error\": \"Неверный запрос\"}";
            assertEquals("Неверный запрос", alert(job));
            answer[0] = "500";
            answer[1] = "<html>Internal Server Error</html>";
            // An HTML body for a 500 is not shown as it stands: the alert falls back to the
            // bad-connection string.
            assertEquals(context.getString(R.string.bad_connection), alert(job));
        } finally {
            fixed.stop(0);
        }
    }
}
