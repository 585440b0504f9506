// Stand-in for the portal's web-service client configuration (a plain holder).
package com.webmethods.caf.wsclient;

public class WSClientConfig {
	public final AuthCredentials credentials;

	public WSClientConfig(AuthCredentials credentials) {
		this.credentials = credentials;
	}
}
