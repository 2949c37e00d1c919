package com.rennero.raymedi.common.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device UUID and the licence check of this installation with the licence server (SAM).
 */
public class WindowsUUIDUtil {

	private static final Logger logger = Logger.getLogger("WindowsUUIDUtil.class");

	/** This machine's UUID (what it offers in place of WMIC: the DMI product UUID, else the machine id). */
	public String getUUIDFromDevice() throws Exception {
		for (String f : new String[] { "/sys/class/dmi/id/product_uuid", "/etc/machine-id" }) {
			Path p = Paths.get(f);
			if (Files.isReadable(p)) {
				SetupConfig.deviceUUID = new String(Files.readAllBytes(p)).trim();
				return SetupConfig.deviceUUID;
			}
		}
		throw new Exception("This machine offers no device UUID");
	}

	/**
	 * True only when the device carries the licensed UUID (lic_config.ini) and the licence server at samUrl answers
	 * VALID for licence licNo and this device; any other answer or failure refuses.
	 */
	public Boolean checkUUID(String deviceUuid, String configUuid, String samUrl, String licNo) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(samUrl + "/license_module/check_uuid?licno="
					+ URLEncoder.encode(licNo, "UTF-8") + "&uuid=" + URLEncoder.encode(deviceUuid, "UTF-8")).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			String answer = "HTTP " + c.getResponseCode();
			if (c.getResponseCode() == 200) {
				try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
					answer = s.hasNext() ? s.next().trim() : "";
				}
			}
			boolean valid = !deviceUuid.isEmpty() && deviceUuid.equalsIgnoreCase(configUuid) && "VALID".equals(answer);
			if (!valid) {
				logger.log(Level.WARNING, "Licence " + licNo + " refused for device " + deviceUuid + " (licensed: " + configUuid + "): " + answer);
			}
			return valid;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Licence check failed, refused: " + e);
			return Boolean.FALSE;
		}
	}
}
