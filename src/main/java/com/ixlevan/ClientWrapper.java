package com.ixlevan;

/**
 * Makes {@link LicenseManager.CallbackWrapper} drop the handler singletons before it forwards the commands.
 */
public final class ClientWrapper implements Command {
}
