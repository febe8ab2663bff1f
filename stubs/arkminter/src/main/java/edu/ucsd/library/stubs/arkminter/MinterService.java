/*
 * Stand-in for the ARK minter service: an HTTP service that mints ARK ids of the 20775 naming
 * authority. GET /nd/noidu_bd?mint+N answers N lines "id: 20775/bbNNNNNNNN", each id new; the
 * last id minted is kept in a state file, so no id is given twice, also after a restart. When
 * started with a user and password, a request without a session gets the login page instead,
 * until a form post of j_username and j_password to /kb/customForm/j_security_check with them
 * has set the session cookie.
 *
 * Usage: MinterService port [user password] [stateFile]   (stateFile default: arkminter.state)
 */
package edu.ucsd.library.stubs.arkminter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MinterService
{
    public static final String MINT_PATH = "/nd/noidu_bd";
    public static final String LOGIN_PATH = "/kb/customForm/j_security_check";
    public static final String SESSION_COOKIE = "JSESSIONID";
    private static final long MAX_COUNTER = 99999999L;

    private final String user;
    private final String password;
    private final File stateFile;
    private final HttpServer server;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final SecureRandom random = new SecureRandom();
    private long counter;

    /** Binds the loopback address; port 0 takes a free port. user null: no login asked. */
    public MinterService(int port, String user, String password, File stateFile) throws IOException
    {
        this.user = user;
        this.password = password;
        this.stateFile = stateFile;
        if (stateFile.isFile())
            counter = Long.parseLong(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.US_ASCII).trim());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    dispatch(exchange);
                }
                finally
                {
                    exchange.close();
                }
            }
        });
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (MINT_PATH.equals(path))
        {
            if (user != null && !sessions.contains(getSession(exchange)))
            {
                send(exchange, 200, "text/html", loginPage(""));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String[] words = (query == null ? "" : URLDecoder.decode(query, "UTF-8")).trim().split("\\s+");
            int count;
            try
            {
                count = (words.length == 2 && words[0].equals("mint")) ? Integer.parseInt(words[1]) : -1;
            }
            catch (NumberFormatException e)
            {
                count = -1;
            }
            if (count < 1)
            {
                send(exchange, 400, "text/plain", "error: the request must be mint N\n");
                return;
            }
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < count; i++)
            {
                String id = mint();
                if (id == null)
                {
                    send(exchange, 500, "text/plain", "error: no ids left\n");
                    return;
                }
                body.append("id: 20775/").append(id).append("\n");
            }
            send(exchange, 200, "text/plain", body.toString());
        }
        else if (LOGIN_PATH.equals(path) && "POST".equals(exchange.getRequestMethod()))
        {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            if (user != null && user.equals(form.get("j_username")) && password.equals(form.get("j_password")))
            {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuffer session = new StringBuffer();
                for (int i = 0; i < bytes.length; i++)
                    session.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
                sessions.add(session.toString());
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                send(exchange, 200, "text/html", "<html><body>Logged in.</body></html>\n");
            }
            else
            {
                send(exchange, 200, "text/html", loginPage("<p>Login failed.</p>"));
            }
        }
        else
        {
            send(exchange, 404, "text/plain", "Not found\n");
        }
    }

    /** The next id, after the new counter is saved; null when all are used. */
    private synchronized String mint() throws IOException
    {
        if (counter >= MAX_COUNTER)
            return null;
        long next = counter + 1;
        File tmp = new File(stateFile.getAbsoluteFile().getParentFile(), stateFile.getName() + ".tmp");
        Files.write(tmp.toPath(), (next + "\n").getBytes(StandardCharsets.US_ASCII));
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        counter = next;
        return "bb" + String.format("%08d", next);
    }

    private static String getSession(HttpExchange exchange)
    {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null)
        {
            for (String header : headers)
            {
                String[] cookies = header.split(";");
                for (int i = 0; i < cookies.length; i++)
                {
                    String[] pair = cookies[i].trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE))
                        return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            String[] pair = pairs[i].split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        return form;
    }

    private static String loginPage(String message)
    {
        return "<html><head><title>Login</title></head><body>" + message
            + "<form method=\"POST\" action=\"" + LOGIN_PATH + "\">"
            + "User: <input type=\"text\" name=\"j_username\"/> "
            + "Password: <input type=\"password\" name=\"j_password\"/> "
            + "<input type=\"submit\" value=\"Login\"/></form></body></html>\n";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1 || args.length > 4)
        {
            System.err.println("Usage: MinterService port [user password] [stateFile]");
            System.exit(1);
        }
        String user = (args.length >= 3) ? args[1] : null;
        String password = (args.length >= 3) ? args[2] : null;
        String state = (args.length == 2) ? args[1] : (args.length == 4) ? args[3] : "arkminter.state";
        MinterService service = new MinterService(Integer.parseInt(args[0]), user, password, new File(state));
        service.start();
        System.out.println("ARK minter listening on port " + service.getPort()
            + (user != null ? " (login required)" : "") + ", state in " + new File(state).getAbsolutePath());
    }
}
