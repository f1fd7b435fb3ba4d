// Page download bridge, injected at document start into portal pages (HostedWebHost).
// The app asks {type:"fetch",url,name} for blob:, data: and same-origin downloads; the page
// fetches the file with its own session and streams it back as begin {name,mime,size}, ordered
// base64 chunks {index,data}, then end, or error {reason}. It announces every document with ready.
(function () {
  var bridge = window.fsNativeDownload;
  if (!bridge || window.top !== window || window.__fsNativeDownload) return;
  window.__fsNativeDownload = true;
  // The app reads the bridge version and the download id under these keys, as HostedDownloads.kt
  // has them.
  var VERSION_KEY = "", ID_KEY = "";
  var MAX_BYTES = 50 * 1024 * 1024, CHUNK_BYTES = 512 * 1024;
  function post(type, id, fields) {
    var message = fields || {};
    message[VERSION_KEY] = 1;
    message.type = type;
    if (id !== null) message[ID_KEY] = id;
    bridge.postMessage(JSON.stringify(message));
  }
  function base64(bytes) {
    var text = "";
    for (var i = 0; i < bytes.length; i += 0x8000) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(text);
  }
  bridge.onmessage = function (event) {
    var request;
    try { request = JSON.parse(event.data); } catch (e) { return; }
    if (!request || request.type !== "fetch" || typeof request.url !== "string") return;
    var id = request[ID_KEY];
    fetch(request.url, { credentials: "same-origin" }).then(function (response) {
      if (!response.ok) throw new Error("status");
      return response.blob();
    }).then(function (blob) {
      if (blob.size > MAX_BYTES) return post("error", id, { reason: "size" });
      return blob.arrayBuffer().then(function (buffer) {
        var bytes = new Uint8Array(buffer);
        post("begin", id, { name: request.name || "", mime: blob.type || "", size: bytes.length });
        for (var index = 0, at = 0; at < bytes.length; index++, at += CHUNK_BYTES) {
          post("chunk", id, { index: index, data: base64(bytes.subarray(at, at + CHUNK_BYTES)) });
        }
        post("end", id);
      });
    }).catch(function () {
      post("error", id, { reason: "failed" });
    });
  };
  post("ready", null);
})();
