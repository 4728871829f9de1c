/*
 * A derived HTTP endpoint that keeps the root endpoint it came from and stores only its own method
 * and relative path. Connection details (additional ports, IPs, basic credentials, unix socket)
 * all come from the root, and getUrl joins the root URL with the stored path. Because resolve
 * always passes the same root, chains of resolves never nest children inside children.
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

@Getter
@EqualsAndHashCode
class ChildrenHttpEndpointRef implements HttpEndpointRef {

	private final RootHttpEndpointRef root;
	private final HttpMethod method;
	private final String path;

	@JsonCreator
	ChildrenHttpEndpointRef(RootHttpEndpointRef root, HttpMethod method, String path) {
		this.root = root;
		this.method = method;
		this.path = path;
	}

	@Override
	public HttpEndpointRef resolve(HttpMethod method, String path) {
		// The new path is resolved against this child's path by URI rules, so "a/b" resolved with
		// "c" gives "a/c".
		return new ChildrenHttpEndpointRef(root, method, URI.create(this.path).resolve(path).toString());
	}

	@JsonIgnore
	@Override
	public URI getUrl() {
		return ensureTrailingSlash(root.getUrl()).resolve(StringUtils.removeStart(path, '/'));
	}

	private static URI ensureTrailingSlash(URI url) {
		return url.getPath() == null || url.getPath().endsWith("/") ? url : URI.create(url + "/");
	}

	@JsonIgnore
	@Override
	public Map<Integer, String> getAdditionalPorts() {
		return root.getAdditionalPorts();
	}

	@JsonIgnore
	@Override
	public Set<String> getIps() {
		return root.getIps();
	}

	@JsonIgnore
	@Override
	public UsernameAndPassword getBasic() {
		return root.getBasic();
	}

	@Override
	public Path getUnixSocket() {
		return root.getUnixSocket();
	}

	@Override
	public String toString() {
		if (root.getUnixSocket() != null) {
			return method + " unix://" + root.getUnixSocket() + "|" + getUrl();
		}

		return method + " " + getUrl();
	}
}
