/*
 * Stand-in for the update server that getLatestApk and the download dialog ask for the newest
 * security component APK. A small HTTP server on loopback (a free port) doing the real framing:
 * it decrypts the request (AES JSON "@#" AES key "@#" AES iv, both RSA-encrypted with its public
 * key) with its private key, reads model, lang and scVc, and answers code 200 with the APK it
 * offers as AES-encrypted JSON "@#" a check string "@#" that string encrypted with its private key.
 * It serves that APK by GET, whole. A request it cannot decrypt gets HTTP 400.
 * Point the SDK at it with serve(host), the GSLB stand-in's setting.
 */
package security.stubs;

import com.gardevex.securitycomsdk.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateServer implements Closeable {
    /** PKCS#8 private keys; their public halves are the SDK's scorpio_formal_rsa_public / scorpio_test_rsa_public */
    public static final String FORMAL_PRIVATE_KEY = "MIICYwIBADANBgkqhkiG9w0BAQEFAASCAk0wggJJAgEAAoGBALQ2+MSoZccUQ1ubiANlkIBa4HxsuDc8XY0iArS8srdPaPTqM8Bi7RhhYsY1B78i9PYAobwjMVsVIbUG8tFhjgBRAqUi4erndTX6O2PTCCGug/EReoUCq6hnsfsuM3/HI74XuosEuxNfNJNlIdhMcv1Ii3UsyDzBWf41P2mOm0C3AgMBAAECgYEAiUmPfhFjZ6OyJKl5lkzbJk0U0vTn6XxdMFUGhrVx2F/wbxOz1Q4H3RjjbGedur0y3qB3r8izsGl01+HIYLOGALzQpg7q/IHCq/nW/roOotCAdikMT8rkN2HmxLCs3BZT7uRqIMpuT3bRhJEpUCElgxqiUBnoBW8YX34QYHJ5CXECLjjDLkyRemoks3pAGXD/D7Yhd/QKE2zNUDFatX41YGrBNGWejrap7FKLyYHbfysCUwMsxek8+L0Rll0TkQKNlmAP1nvGOuvGsX7fTIeoRyO0HZyYLE6SNZs9kre05KazEjZwUHwrjEUTq4YpLnZUwlcVi/imQuGEOgUNG+ZpX5I2Ed6lAi4a3+Zq4DIaUTgcuH6TLmAM9nmptJ+P0wGV7IGjuLfms4UQW+rr9zXpuz9z2S2zAlIHIYllVo1aHSad6FTMZzhaizg0ygmNibsiPGqoSE+A4g2grCrYT44YITRpauQniA5gN+SPAUEN5iBcNiMlpTrcXokE9GtEHLo0nj0MSaFfxhJdAi4CSPqKLR4lZEQLBfKMg8swH9TVTy1g675SZrey9LgzjAx8CTAej2rBmfNxgHdK";
    public static final String TEST_PRIVATE_KEY = "MIICZQIBADANBgkqhkiG9w0BAQEFAASCAk8wggJLAgEAAoGBAPwADaMVvdtk5wQNdupeHzLdKFjLTQC2YCokI7V4Y4C4zUpoyjpvU3i1Wctp0sNHKDC16xMAkVtyPKK7kFSD7G3e5q8W/LRxnvE/Ap2fqhUM3gE+CUf/IKrU+mb5O/RgRmj9jeIuA1SjfgkvtEhcyYnXxAlRS+Dx+YkyXe7c+Pn1AgMBAAECgYBeWj7A4zEU5jDBCbGOivMvfjLPHD+WlrJm1OUx2wOWfJsQ0y90tZ4RQgV+7f5l8y95apY6+qvwUeakV5vJTsZXZGwUvWjZ8gbF2RzlukfoAxPpIfak7dZKwcsmDUEsMIFhKVdO3JfuYC5/R4Dprg4u+2maz43Pc+Iw3MlMmfrMgQIwAz59h33SEVcN8caKn5UIIJEN+9RZw8pppeL4qKvihYKv69FTL37AXeJGae+1eUZRAlFNrfH+doA2xPHB4X5nx1qM/PrYe7QBR/mtjLIuN06wVr7mxvKA12uvhvBj6lAdCRbdJrd/8MkDpUQ/Rc42784ANDVsBz0OT0WZ2Y1jd5PBfGUCMAMlQp5v95JssM6wTpWx8fFx9PcrzeY0jAAXdjhGghwmveGQVHKHGott7gymK3ZuIQJRRWw/CUdI4Sn0Um0/9mnhUH3LhexQfJCh4OwMVmeRiOGN7VxCYMml8RJtBy7i+IAmEfHHL623SO3L56xwVwLMnbwLPofdlktcjdozlYDJ6bNNAjABU5fmNWB6I3ztNFfi2FewsHJ863hq8dOiR63gZ2GQpSA5QRKf6mEbgP9cL5o9l5U=";

    public final HttpServer server;
    public final PrivateKey privateKey;
    public final String apiPath;
    public final File apk;
    public final String apkPath;
    public final String apkMd5;
    public final long versionCode;
    /** the last request's JSON, as decrypted */
    public volatile JsonObject lastRequest;

    public UpdateServer(String privateKey, File apk, long versionCode) throws Exception {
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        this.apiPath = RuntimeEnvironment.getApplication().getString(R.string.scorpio_api_get_latest_apk);
        this.apk = apk;
        this.apkPath = "/apk/" + apk.getName();
        this.apkMd5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())));
        this.versionCode = versionCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Has the GSLB stand-in send the SDK's requests for that host here. */
    public UpdateServer serve(String host) {
        System.setProperty("gslb." + host, address());
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if ("GET".equals(exchange.getRequestMethod()) && path.equals(apkPath)) {
            status = 200;
            body = Files.readAllBytes(apk.toPath());
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals(apiPath)) {
            try {
                body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (Exception e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String answer(String request) throws Exception {
        String[] parts = request.split("@#");
        String aesKey = crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, privateKey, null, parts[1]);
        String aesIv = crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, privateKey, null, parts[2]);
        Key key = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8));
        JsonObject json = JsonParser.parseString(crypt("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, iv, parts[0])).getAsJsonObject();
        lastRequest = json;
        System.out.println("update server: request from " + json.get("model") + " (" + json.get("lang") + "), component " + json.get("scVc"));

        JsonObject data = new JsonObject();
        data.addProperty("apkUrl", address() + apkPath);
        data.addProperty("apkMd5", apkMd5);
        data.addProperty("apkSize", String.valueOf(apk.length()));
        data.addProperty("versionCode", String.valueOf(versionCode));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.add("data", data);
        String check = UUID.randomUUID().toString();
        return crypt("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, answer.toString())
                + "@#" + check + "@#" + crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, privateKey, null, check);
    }

    /** Decrypts base64 text to a string, or encrypts a string to base64 text. */
    public static String crypt(String transformation, int mode, Key key, IvParameterSpec iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        if (mode == Cipher.DECRYPT_MODE) {
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
