import com._1c.license.activator.crypt.EncryptChecker;
import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.internal.crypt.Aes256cbcEncrypt;
import com._1c.license.activator.internal.crypt.CryptoProviderChecker;
import com._1c.license.activator.internal.crypt.Deserializer;
import com._1c.license.activator.internal.crypt.Serializer;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Calls each public job once on input made here and prints one line a job:
 * what each call gives back, or the exception where it stops.
 */
public final class Example {

    public static void main(String[] args) {
        ComputerInfo computer = new ComputerInfo();
        computer.addResource(new CompResource.Builder().name("cpu").value("x86_64").build());
        computer.addResource(new CompResource.Builder().name("disk").value("SN-0042").build());
        LicenseRequest request = new LicenseRequest.Builder().time(new Date()).serial("800100")
            .pin("123-456-789").prevPin("").computer(computer)
            .customer(new CustomerInfo.Builder().firstName("Ann").lastName("Lee").email("ann@example.org").build())
            .build();
        byte[] sign = {1, 2, 3, 4};
        LicensePermit permit = new LicensePermit.Builder().request(request).permitions(3).sign(sign)
            .box(new BoxInfo.Builder().code("B1").descr("Box").serNumber("S1").releaseDate(new Date()).build())
            .build();
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 7);
        Serializer serializer = new Serializer();
        Deserializer deserializer = new Deserializer();

        System.out.println("1 EncryptChecker.checkEncryption: "
            + call(() -> { new EncryptChecker().checkEncryption(); return "checked"; }));
        System.out.println("2 CryptoProviderChecker.cryptoTest: "
            + call(() -> { new CryptoProviderChecker(new Aes256cbcEncrypt()).cryptoTest(); return "passed"; }));
        System.out.println("3 Aes256cbcEncrypt: built-in key encode " + call(() -> new Aes256cbcEncrypt().encode(data))
            + "; decode " + call(() -> new Aes256cbcEncrypt().decode(data))
            + "; caller's key encode " + call(() -> new Aes256cbcEncrypt("00112233").encode(data))
            + "; decode " + call(() -> new Aes256cbcEncrypt("00112233").decode(data)));
        System.out.println("4 Serializer: request " + call(() -> serializer.serializeLicenseRequest(request, true, true, true))
            + "; permit " + call(() -> serializer.serializeLicensePermit(permit, true, true, true)));
        System.out.println("5 Deserializer: request " + call(() -> deserializer.deserializeLicenseRequest(data))
            + "; info " + call(() -> deserializer.deserializeLicenseInfo(data))
            + "; permit " + call(() -> deserializer.deserializeLicensePermit(request, Base64.getEncoder().encodeToString(sign))));
    }

    private static String call(Callable<Object> job) {
        try {
            Object result = job.call();
            return result instanceof byte[] ? ((byte[]) result).length + " bytes" : String.valueOf(result);
        } catch (Throwable thrown) {
            return "stops with " + thrown;
        }
    }
}
