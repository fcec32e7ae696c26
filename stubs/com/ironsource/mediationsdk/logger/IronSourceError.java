// Stand-in for the IronSource ad SDK: an error that it reports to a listener.
package com.ironsource.mediationsdk.logger;

/**
 * Unlike the SDK's error, this carries no code or message.
 */
public class IronSourceError {
}
