/*
 * Stand-in for the update server of Kijkdoosje (static files over HTTP). It makes a fresh test
 * Ed25519 key pair, writes two small stand-in installers, a manifest for a newer version with a
 * windows-msi and a mac-arm64-dmg entry (their size and SHA-256), its .sig (base64 of the raw
 * signature over the manifest bytes), and serves that folder on 127.0.0.1 until stopped.
 *
 *   java stubs/update-server/UpdateServer.java [folder] [port] [version]
 *
 * Defaults: /tmp/kijkdoos-updateserver, port 0 (any free port), 1.1.0. It prints the settings
 * that point a test-channel run at it and writes them, with kanaal=test and versie=1.0.0, to
 * <folder>/testbuild/kijkdoos-versie.properties (put that folder first on a run's classpath).
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path map = Path.of(args.length > 0 ? args[0] : "/tmp/kijkdoos-updateserver").toAbsolutePath();
        int poort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String versie = args.length > 2 ? args[2] : "1.1.0";
        Files.createDirectories(map.resolve("testbuild"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), poort), 0);
        String basis = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        StringBuilder bestanden = new StringBuilder();
        String[][] soorten = {{"windows-msi", "Kijkdoosje-" + versie + ".msi"}, {"mac-arm64-dmg", "Kijkdoosje-" + versie + ".dmg"}};
        for (String[] s : soorten) {
            byte[] inhoud = ("stand-in " + s[0] + " installer of Kijkdoosje " + versie + "\n").repeat(100).getBytes(StandardCharsets.UTF_8);
            Files.write(map.resolve(s[1]), inhoud);
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(inhoud));
            if (bestanden.length() > 0) bestanden.append(",");
            bestanden.append(String.format("\"%s\":{\"url\":\"%s%s\",\"grootte\":%d,\"sha256\":\"%s\"}", s[0], basis, s[1], inhoud.length, sha));
        }
        byte[] manifest = String.format(
            "{\"app\":\"Kijkdoosje\",\"versie\":\"%s\",\"datum\":\"%s\",\"notities\":[\"Testversie van de update-server.\"],\"minimaleVersie\":null,\"bestanden\":{%s}}",
            versie, java.time.LocalDate.now(), bestanden).getBytes(StandardCharsets.UTF_8);
        Files.write(map.resolve("manifest.json"), manifest);

        KeyPair sleutels = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature ondertekenaar = Signature.getInstance("Ed25519");
        ondertekenaar.initSign(sleutels.getPrivate());
        ondertekenaar.update(manifest);
        Files.writeString(map.resolve("manifest.json.sig"), Base64.getEncoder().encodeToString(ondertekenaar.sign()) + "\n");

        String instellingen = "update.manifest=" + basis + "manifest.json\n"
            + "update.sleutel=" + Base64.getEncoder().encodeToString(sleutels.getPublic().getEncoded()) + "\n";
        Files.writeString(map.resolve("testbuild/kijkdoos-versie.properties"), "versie=1.0.0\nkanaal=test\n" + instellingen);

        // Serves only plain files directly in the folder.
        server.createContext("/", ex -> {
            String naam = ex.getRequestURI().getPath().substring(1);
            Path pad = map.resolve(naam).normalize();
            boolean ok = !naam.isEmpty() && !naam.contains("/") && pad.getParent().equals(map) && Files.isRegularFile(pad);
            byte[] body = ok ? Files.readAllBytes(pad) : "niet gevonden\n".getBytes(StandardCharsets.UTF_8);
            System.out.println(ex.getRequestMethod() + " /" + naam + " " + (ok ? 200 : 404));
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("update-server stand-in op " + basis + " (map " + map + ", versie " + versie + ")");
        System.out.print(instellingen.replace("update.", "-Dkijkdoos.update."));
        System.out.flush();
    }
}
