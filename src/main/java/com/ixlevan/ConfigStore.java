/*
 * Saves, loads and lists CryptoConfig XML in the storage provider's config store through a
 * singleton, keyed by alias concatenated with appId. Each method first refreshes session from
 * LicenseManager.getStorage(), so the field only holds the provider from the latest call.
 */
package com.ixlevan;

public final class ConfigStore {
	public static ConfigStore instance = new ConfigStore();
	private StorageProvider session;
	private final boolean debug = false;
	private ConfigStore() {
	}

	public final void save(CryptoConfig config, String alias, String appId) throws StorageException {
		session = LicenseManager.getStorage();
		String fullPath = alias + appId;
		// Stores the XML the config was built from, so a config from the no-argument constructor,
		// whose source is null, cannot be saved, and setter changes made after construction are
		// not written.
		byte[] data = config.source.getBytes();
		session.storeBytes(fullPath, data, LicenseManager.CallbackWrapper.configStoreId);
	}

	public final CryptoConfig load(String alias, String appId) throws StorageException {
		session = LicenseManager.getStorage();
		byte[] data = session.loadBytes(alias + appId, LicenseManager.CallbackWrapper.configStoreId);
		// The bytes become text again with the platform default charset, the same one getBytes
		// used on save.
		return new CryptoConfig(new String(data, 0, data.length));
	}

	public final String dump() throws StorageException {
		session = LicenseManager.getStorage();
		String[] aliases = session.listEntries(LicenseManager.CallbackWrapper.configStoreId);
		StringBuilder buffer = new StringBuilder();
		// Output is each entry name followed by its bytes as signed decimal numbers with no
		// separators, so bytes 60 and 63 append "6063".
		for (int i=0;i<aliases.length;i++) {
			String path = aliases[i];
			buffer.append(path);
			byte[] data = session.loadBytes(path, LicenseManager.CallbackWrapper.configStoreId);
			for (int j=0;j<data.length;j++) {
				buffer.append(data[j]);
			}
		}
		return buffer.toString();
	}
}
