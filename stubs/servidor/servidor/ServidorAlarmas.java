// Stand-in for the alarm server (a server that commands other machines, not had here). It keeps the users, equipos
// and states of stubs/servidor/datos.json, answers the app's four HTTP calls (JSON in the body, JSON back) and
// publishes each new state on /AppAlarmas/<chipID> through an embedded Moquette MQTT broker.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorAlarmas {

    public static final int PUERTO_HTTP = 18080;
    public static final int PUERTO_MQTT = 11883;
    private static final String[] CAMPOS = {"estadoalarma", "estadopanico", "estadosospechoso", "estadolampara", "estadowifi", "estadobateria"};

    public final Server broker = new Server();
    private final HttpServer http;
    private final JSONObject datos;
    private final Map<String, JSONObject> sesiones = new HashMap<>();

    static class Rechazo extends Exception {
        final int codigo;

        Rechazo(int codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    public ServidorAlarmas(String archivo) throws Exception {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(archivo)), StandardCharsets.UTF_8));
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(PUERTO_MQTT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("immediate_buffer_flush", "true");
        broker.startServer(new MemoryConfig(p));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO_HTTP), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        new ServidorAlarmas(args.length > 0 ? args[0] : "stubs/servidor/datos.json");
        System.out.println("Servidor en http://127.0.0.1:" + PUERTO_HTTP + "/ y tcp://127.0.0.1:" + PUERTO_MQTT);
    }

    public void detener() {
        http.stop(0);
        broker.stopServer();
    }

    public synchronized JSONObject equipo(int id) throws Exception {
        JSONArray equipos = datos.getJSONArray("equipos");
        for (int i = 0; i < equipos.length(); i++) {
            if (equipos.getJSONObject(i).getInt("id") == id) return equipos.getJSONObject(i);
        }
        return null;
    }

    private synchronized void atender(HttpExchange ex) {
        try {
            int codigo = 200;
            JSONObject respuesta;
            try {
                JSONObject pedido = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                respuesta = responder(ex.getRequestURI().getPath(), pedido);
            } catch (Rechazo r) {
                codigo = r.codigo;
                respuesta = new JSONObject().put("data", new JSONObject().put("errorMsg", r.getMessage()));
            }
            byte[] b = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codigo, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.close();
    }

    private JSONObject responder(String ruta, JSONObject pedido) throws Exception {
        if (ruta.equals("/loginservice")) {
            JSONArray usuarios = datos.getJSONArray("usuarios");
            for (int i = 0; i < usuarios.length(); i++) {
                JSONObject u = usuarios.getJSONObject(i);
                if (u.getString("usuario").equals(pedido.optString("usuario")) && u.getString("clave").equals(pedido.optString("clave"))) {
                    String token = UUID.randomUUID().toString();
                    sesiones.put(token, u);
                    return new JSONObject().put("token", token).put("idusuario", u.getString("idusuario"));
                }
            }
            throw new Rechazo(401, "Usuario o clave incorrectos");
        }
        JSONObject usuario = sesiones.get(pedido.optString("token"));
        if (usuario == null) throw new Rechazo(401, "Sesión no válida");
        JSONArray suyos = usuario.getJSONArray("equipos");

        if (ruta.equals("/equipos/listadoRemoto")) {
            JSONArray lista = new JSONArray();
            for (int i = 0; i < suyos.length(); i++) {
                JSONObject e = equipo(suyos.getInt(i));
                lista.put(new JSONObject().put("id", e.getInt("id")).put("usuario", e.getString("usuario"))
                        .put("chipID", e.getString("chipID")).put("idusuario", e.getInt("idusuario")));
            }
            return new JSONObject().put("equipos", lista);
        }
        JSONObject e = null;
        for (int i = 0; i < suyos.length(); i++) {
            if (String.valueOf(suyos.getInt(i)).equals(pedido.optString("equipo"))) e = equipo(suyos.getInt(i));
        }
        if (e == null) throw new Rechazo(404, "Equipo no encontrado");

        if (ruta.equals("/equipos/estadoRemoto")) {
            JSONObject estado = new JSONObject();
            for (String campo : CAMPOS) estado.put(campo, e.getString(campo));
            return estado;
        }
        if (ruta.equals("/equipos/comandoRemoto")) {
            int comando = pedido.optInt("quecomando");
            String dato = pedido.optString("dato");
            if (comando < 1 || comando > 4 || !(dato.equals("0") || dato.equals("1"))) throw new Rechazo(400, "Comando no válido");
            JSONObject mensaje = new JSONObject();
            if (e.getString("estadowifi").equals("1")) {
                // sin WiFi el equipo no recibe el comando: el error va a quien lo mandó
                mensaje.put("errorcomando", e.getString("usuario") + " no tiene WiFi").put("generadoID", pedido.optString("generadoID"));
            } else {
                e.put(CAMPOS[comando - 1], dato);
                for (int i = 0; i < CAMPOS.length; i++) mensaje.put(CAMPOS[i], i == comando - 1 ? dato : "X");
            }
            broker.internalPublish(MqttMessageBuilders.publish().topicName("/AppAlarmas/" + e.getString("chipID"))
                    .qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                    .payload(Unpooled.copiedBuffer(mensaje.toString().getBytes(StandardCharsets.UTF_8))).build(), "servidor");
            return new JSONObject();
        }
        throw new Rechazo(404, "No existe " + ruta);
    }
}
