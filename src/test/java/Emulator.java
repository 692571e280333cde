import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/** Test helper: starts MicroEmulator headless on DCShop, with config values as JAD properties. */
final class Emulator
{
	private Emulator()
	{
	}

	/** Starts the MIDlet once for this JVM; config holds "Config-n: value" lines. */
	static void start(String[] config) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		File jad = File.createTempFile("test", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: DCShop\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n");
		for (int i = 0; i < config.length; i++)
			out.write(config[i] + "\n");
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "DCShop" });
		for (int i = 0; i < 100 && GameMidlet.getInstance() == null; i++)
			Thread.sleep(50);
	}
}
