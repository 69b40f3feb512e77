javascript:(function () {
    /* Injected into a search result page once it is ready (PrefetchHelper, flag 1): when the tab's
       injection object allows prefetching, the first links of the page, up to the count it gives,
       get a <link rel="prefetch"> so the engine fetches them ahead. The object is reached directly,
       or through prompt() with the bridge's marker where the page has no such object. Loaded
       through a javascript: URL, so statements end with semicolons and comments use this form only. */
    var object = window.__injectionJavaScriptObject___;
    function call(name) {
        var answer = prompt(JSON.stringify({"class_name": "com.galvano.browser.KInjectionJavaScriptObject",
                "params": {"function_name": name}, "sync": false}), "3.1415926535");
        return answer ? JSON.parse(answer) : {};
    }
    if (window.__prefetchDone___ || !(object ? object.isPrefetch() : call("prefetch").prefetch)) {
        return;
    }
    window.__prefetchDone___ = true;
    var count = object ? object.getMaxPrefetchCount() : call("prefetchCount").count;
    var page = location.href.replace(location.hash, "");
    var seen = {};
    var links = document.getElementsByTagName("a");
    for (var i = 0; i < links.length && count > 0; i++) {
        var url = links[i].href ? links[i].href.replace(links[i].hash, "") : "";
        if (!/^https?:/.test(url) || url == page || seen[url]) {
            continue;
        }
        seen[url] = true;
        var link = document.createElement("link");
        link.rel = "prefetch";
        link.href = url;
        document.head.appendChild(link);
        count--;
    }
})();
