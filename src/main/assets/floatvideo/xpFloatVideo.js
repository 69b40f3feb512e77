/* Floating video on the mobile video site (FloatVideoHelper adds it, with
   window.androidMetricsDensity, and serves it and its back icon from the browser's assets). When
   the playing video is scrolled out of sight it floats in a small window at the bottom right; the
   back icon on that window, or scrolling back to the video's place, puts it back. Each change is
   reported to cmFloatVideoReporter.report(host, action, isPortrait): 1 floated, 5 put back by the
   icon, 6 put back by scrolling. */
(function () {
    if (window.xpFloatVideo) {
        return;
    }
    window.xpFloatVideo = true;
    var ICON = "floatvideo/float_video_icon_back.png";
    var density = window.androidMetricsDensity || 1;
    var video = null;
    var savedStyle = "";
    var icon = null;

    function report(action) {
        if (window.cmFloatVideoReporter) {
            window.cmFloatVideoReporter.report(location.host, action, window.innerHeight >= window.innerWidth);
        }
    }

    function playingVideo() {
        var videos = document.getElementsByTagName("video");
        for (var i = 0; i < videos.length; i++) {
            if (!videos[i].paused && !videos[i].ended) {
                return videos[i];
            }
        }
        return null;
    }

    function inSight(node) {
        var rect = node.getBoundingClientRect();
        return rect.bottom > 0 && rect.top < window.innerHeight;
    }

    function float(target) {
        video = target;
        savedStyle = video.style.cssText;
        video.style.cssText = savedStyle + ";position:fixed;right:8px;bottom:8px;width:50vw;height:28vw;"
                + "background:black;z-index:2147483646;";
        icon = document.createElement("img");
        icon.src = ICON;
        /* The icon at its own pixel size on the screen. */
        var size = Math.round(48 / density) + "px";
        icon.style.cssText = "position:fixed;right:8px;bottom:calc(28vw + 8px);width:" + size + ";height:" + size
                + ";z-index:2147483647;";
        icon.onclick = function () {
            var place = video.parentNode;
            putBack(5);
            place.scrollIntoView();
        };
        document.body.appendChild(icon);
        report(1);
    }

    function putBack(action) {
        video.style.cssText = savedStyle;
        icon.parentNode.removeChild(icon);
        video = null;
        icon = null;
        report(action);
    }

    window.addEventListener("scroll", function () {
        if (video) {
            if (inSight(video.parentNode)) {
                putBack(6);
            }
            return;
        }
        var playing = playingVideo();
        if (playing && !inSight(playing)) {
            float(playing);
        }
    });
})();
