/* The page translator a tab adds to its page (BrowserTab.startTranslate) and the browser serves
   from its assets at liebiao/jaguar/translate.js, with the mark liebiao/jaguar/translate.png.
   translatePage(language) opens the page through the web translator into that language;
   cancelTranslatePage() opens the page itself again. Once added, it translates into the user's
   language, which the tab's injection object gives (getLocale); on a page the translator made it
   only shows the mark. */
(function () {
    var TRANSLATOR = "https://translate.google.com/translate?sl=auto&tl=";
    var PROXY = ".translate.goog";
    var MARK_ID = "xpTranslateMark";

    function isTranslated() {
        return location.hostname.slice(-PROXY.length) == PROXY;
    }

    /* The address of the page the translator made this one from: dots in the host became dashes
       and dashes doubled, and the translator's own parameters start with _x_tr_. */
    function originalUrl() {
        var host = location.hostname.slice(0, -PROXY.length)
                .replace(/--/g, "\u0000").replace(/-/g, ".").replace(/\u0000/g, "-");
        var query = location.search.slice(1).split("&").filter(function (pair) {
            return pair && pair.indexOf("_x_tr_") != 0;
        }).join("&");
        return location.protocol + "//" + host + location.pathname + (query ? "?" + query : "") + location.hash;
    }

    function locale() {
        var object = window.__injectionJavaScriptObject___;
        if (object) {
            return object.getLocale();
        }
        var answer = prompt(JSON.stringify({"class_name": "com.galvano.browser.KInjectionJavaScriptObject",
                "params": {"function_name": "getLocale"}, "sync": false}), "3.1415926535");
        return answer ? JSON.parse(answer).locale : "";
    }

    function showMark() {
        if (document.getElementById(MARK_ID)) {
            return;
        }
        var mark = document.createElement("img");
        mark.id = MARK_ID;
        mark.src = "liebiao/jaguar/translate.png";
        mark.style.cssText = "position:fixed;right:8px;bottom:8px;width:24px;height:24px;z-index:2147483647;";
        document.body.appendChild(mark);
    }

    window.translatePage = function (language) {
        if (!language) {
            return;
        }
        if (isTranslated() && new RegExp("[?&]_x_tr_tl=" + language + "(&|$)").test(location.search)) {
            showMark();
            return;
        }
        location.href = TRANSLATOR + encodeURIComponent(language) + "&u="
                + encodeURIComponent(isTranslated() ? originalUrl() : location.href);
    };

    window.cancelTranslatePage = function () {
        var mark = document.getElementById(MARK_ID);
        if (mark) {
            mark.parentNode.removeChild(mark);
        }
        if (isTranslated()) {
            location.href = originalUrl();
        }
    };

    if (isTranslated()) {
        showMark();
    } else {
        translatePage(locale());
    }
})();
