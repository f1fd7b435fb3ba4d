// Native sign-in bridge, injected at document start into portal pages (HostedWebHost).
// The app posts {v:1,id,op,client,body}; this page runs the auth call itself, so the session
// cookie lands in the page's own jar, and answers {v:1,type:"result",id,status,retryAfter,body}.
// It announces every document with {v:1,type:"ready",href}.
(function () {
  var bridge = window.fsNativeAuth;
  if (!bridge || window.top !== window || window.__fsNativeAuth) return;
  window.__fsNativeAuth = true;
  var routes = {
    start: { method: "POST", path: "/api/auth/login" },
    me: { method: "GET", path: "/api/auth/me" },
    logout: { method: "DELETE", path: "/api/auth/login" }
  };
  function post(message) {
    message.v = 1;
    bridge.postMessage(JSON.stringify(message));
  }
  function answer(id, status, retryAfter, body) {
    post({ type: "result", id: id, status: status, retryAfter: retryAfter, body: body });
  }
  bridge.onmessage = function (event) {
    var request;
    try { request = JSON.parse(event.data); } catch (e) { return; }
    if (!request || request.v !== 1 || typeof request.id !== "string") return;
    var route = routes[request.op];
    if (!route) return;
    var init = {
      method: route.method,
      credentials: "same-origin",
      cache: "no-store",
      headers: { "Accept": "application/json", "X-Client-App": String(request.client || "") }
    };
    if (request.op === "start") {
      init.headers["Content-Type"] = "application/json";
      init.body = JSON.stringify(request.body || {});
    }
    fetch(route.path, init).then(function (response) {
      var retryAfter = response.headers.get("Retry-After");
      return response.text().then(function (text) {
        var body = null;
        try { body = text ? JSON.parse(text) : null; } catch (e) { body = null; }
        answer(request.id, response.status, retryAfter, body && typeof body === "object" ? body : null);
      });
    }, function () {
      // No HTTP reply: status 0 reads as a connection failure on the app side.
      answer(request.id, 0, null, null);
    });
  };
  post({ type: "ready", href: location.href });
})();
