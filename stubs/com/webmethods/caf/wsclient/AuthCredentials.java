// Stand-in for the portal's web-service client credentials (a plain holder).
package com.webmethods.caf.wsclient;

public class AuthCredentials {
	public final String user, password;

	public AuthCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
