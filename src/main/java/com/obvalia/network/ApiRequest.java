/*
 * Performs one synchronous GET through NetworkClient, passing the inherited URL and headers along
 * with the secure and compressed flags given at construction, and stores the result in the
 * inherited response field.
 */
package com.obvalia.network;

public class ApiRequest extends HttpTask {
    private boolean secure;
    private boolean compressed;

    public ApiRequest(String path, boolean secure, NetworkClient client, boolean compressed, HttpTask.TaskCallback callback) {
        super(path, client, callback);

        this.secure = secure;
        this.compressed = compressed;
    }

    @Override
    protected void execute() {
        // One attempt through the client, without the host switching DownloadRequest uses.
        this.response = this.client.getSync(this.url, this.secure, this.headers, this.compressed);
    }
}
