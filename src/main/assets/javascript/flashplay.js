javascript:(function (webkit) {
    /* Injected into a ready page where no Flash player is installed (PrefetchHelper, flag 3). Each
       Flash object of the page gives way to a box: where its parameters name a video file, a tap
       hands the file to a video player app (flvPlay); otherwise, on a WebKit core, the box shows
       the download prompt and, when one is set, a link to the player's download page
       (flashPromptShow, flashAnchorClick). PrefetchHelper fills in the prompt, the download URL and
       the core. The tab's injection object is reached directly, or through prompt() with the
       bridge's marker where the page has no such object. Loaded through a javascript: URL, so
       statements end with semicolons and comments use this form only. */
    var promptText = "###PROMPTDOWNLOAD###";
    var downloadUrl = "###FLASHDOWNLOADURL###";
    var object = window.__injectionJavaScriptObject___;
    function call(name, params) {
        if (object) {
            return name == "flvPlay" ? object.flvPlay(params.src, params.type) : object[name]();
        }
        params.function_name = name;
        return prompt(JSON.stringify({"class_name": "com.galvano.browser.KInjectionJavaScriptObject",
                "params": params, "sync": false}), "3.1415926535");
    }
    function isFlash(node) {
        var source = node.getAttribute("src") || node.getAttribute("data") || "";
        return /shockwave-flash/i.test(node.getAttribute("type") || "") || /\.swf(\?|$)/i.test(source)
                || /D27CDB6E-AE6D-11cf-96B8-444553540000/i.test(node.getAttribute("classid") || "");
    }
    function videoOf(node) {
        var text = (node.getAttribute("flashvars") || "") + "&" + (node.getAttribute("src") || "")
                + "&" + (node.getAttribute("data") || "");
        var params = node.getElementsByTagName("param");
        for (var i = 0; i < params.length; i++) {
            text += "&" + (params[i].getAttribute("value") || "");
        }
        try {
            text = decodeURIComponent(text);
        } catch (e) {
        }
        var found = /https?:[^&"' ]+\.(flv|mp4)/i.exec(text);
        return found ? {"src": found[0], "type": found[1].toLowerCase() == "mp4" ? "video/mp4" : ""} : null;
    }
    function boxFor(node) {
        var box = document.createElement("div");
        box.style.cssText = "display:inline-block;box-sizing:border-box;padding:8px;background:black;color:white;"
                + "text-align:center;font:14px sans-serif;width:" + Math.max(node.offsetWidth, 160) + "px;height:"
                + Math.max(node.offsetHeight, 90) + "px;";
        var video = videoOf(node);
        if (video) {
            box.textContent = "\u25B6";
            box.style.fontSize = "40px";
            box.onclick = function () {
                call("flvPlay", video);
            };
            return box;
        }
        if (!webkit) {
            return null;
        }
        box.textContent = promptText;
        if (/^https?:/.test(downloadUrl)) {
            var link = document.createElement("a");
            link.href = downloadUrl;
            link.textContent = downloadUrl;
            link.style.cssText = "display:block;color:white;text-decoration:underline;";
            link.onclick = function () {
                call("flashAnchorClick", {});
            };
            box.appendChild(link);
        }
        call("flashPromptShow", {});
        return box;
    }
    var nodes = document.querySelectorAll("embed, object");
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        if (!node.parentNode || (node.parentNode.tagName || "").toLowerCase() == "object" || !isFlash(node)) {
            continue;
        }
        var box = boxFor(node);
        if (box) {
            node.parentNode.replaceChild(box, node);
        }
    }
})(###WEBKIT###);
