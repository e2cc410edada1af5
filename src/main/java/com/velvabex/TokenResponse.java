/*
 * Holds the fields of an OAuth2 token response, with field names written in the JSON key style
 * (access_token, expires_in) so a name-matching deserializer fills them directly; each field has a
 * plain getter and setter, and toString prints all six.
 */
package com.velvabex;

public class TokenResponse {

	private String token_type;
	private String scope;
	/**
	 * Both lifetimes are kept as strings, so callers must parse them before doing arithmetic, for
	 * example "3599" to 3599.
	 */
	private String expires_in;
	private String ext_expires_in;
	private String access_token;
	private String refresh_token;

	public String get_token_type() {
		return token_type;
	}

	public void set_token_type(String token_type) {
		this.token_type = token_type;
	}

	public String get_scope() {
		return scope;
	}

	public void set_scope(String scope) {
		this.scope = scope;
	}

	public String get_expires_in() {
		return expires_in;
	}

	public void set_expires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String get_ext_expires_in() {
		return ext_expires_in;
	}

	public void set_ext_expires_in(String ext_expires_in) {
		this.ext_expires_in = ext_expires_in;
	}

	public String get_access_token() {
		return access_token;
	}

	public void set_access_token(String access_token) {
		this.access_token = access_token;
	}

	public String get_refresh_token() {
		return refresh_token;
	}

	public void set_refresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	@Override
	public String toString() {
		return "TokenResponse [token_type=" + token_type + ",\n" + "scope=" + scope + ",\n" + "expires_in="
				+ expires_in + ",\n" + "ext_expires_in=" + ext_expires_in + ",\n" + "access_token=" + access_token
				+ ",\n" + "refresh_token=" + refresh_token + "]";
	}

}
