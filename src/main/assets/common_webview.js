/* Injected by CommonWebView into every page: window.__webview__ is what the Java side calls. */
(function () {
    if (window.__webview__) {
        return;
    }
    var touched = null;

    function remember(e) {
        touched = e.target;
    }

    document.addEventListener('touchstart', remember, true);
    document.addEventListener('mousedown', remember, true);
    document.addEventListener('contextmenu', remember, true);

    function absolute(url) {
        try {
            return new URL(url, document.baseURI).href;
        } catch (e) {
            return url;
        }
    }

    function query(selector) {
        try {
            return Array.prototype.slice.call(document.querySelectorAll(selector));
        } catch (e) {
            return [];
        }
    }

    function selectorOf(el) {
        var parts = [];
        while (el && el.nodeType === 1 && el !== document.documentElement) {
            if (el.id) {
                parts.unshift('#' + CSS.escape(el.id));
                break;
            }
            var part = el.tagName.toLowerCase();
            var parent = el.parentElement;
            if (parent) {
                var same = Array.prototype.filter.call(parent.children, function (c) {
                    return c.tagName === el.tagName;
                });
                if (same.length > 1) {
                    part += ':nth-of-type(' + (same.indexOf(el) + 1) + ')';
                }
            }
            parts.unshift(part);
            el = parent;
        }
        return parts.join(' > ');
    }

    function sourcesOf(el) {
        var urls = [];
        if (el.currentSrc || el.src) {
            urls.push(el.currentSrc || el.src);
        }
        Array.prototype.forEach.call(el.querySelectorAll('source[src]'), function (s) {
            urls.push(s.src);
        });
        return urls.filter(function (u) {
            return u && u.indexOf('blob:') !== 0;
        });
    }

    function fire(input, value) {
        input.value = value;
        input.dispatchEvent(new Event('input', {bubbles: true}));
        input.dispatchEvent(new Event('change', {bubbles: true}));
    }

    window.__webview__ = {
        /* "landscape" when the video being shown is wider than high */
        getRequestedOrientation: function () {
            var full = document.fullscreenElement || document.webkitFullscreenElement;
            var video = full && (full.tagName === 'VIDEO' ? full : full.querySelector('video'));
            video = video || document.querySelector('video');
            if (video && video.videoWidth && video.videoHeight) {
                return video.videoWidth > video.videoHeight ? 'landscape' : 'portrait';
            }
            return null;
        },
        /* the link, image and selector of the element under the last touch */
        getTouchDom: function () {
            var dom = {aHref: null, imgSrc: null, selector: null};
            if (!touched) {
                return dom;
            }
            var link = touched.closest ? touched.closest('a[href]') : null;
            if (link) {
                dom.aHref = link.href;
            }
            var img = touched.tagName === 'IMG' ? touched : (touched.querySelector ? touched.querySelector('img') : null);
            if (img && img.src) {
                dom.imgSrc = img.src;
            }
            dom.selector = selectorOf(touched);
            return dom;
        },
        inspectElements: function (selector) {
            query('[data-webview-inspect]').forEach(function (el) {
                el.style.outline = el.getAttribute('data-webview-inspect');
                el.removeAttribute('data-webview-inspect');
            });
            query(selector).forEach(function (el) {
                el.setAttribute('data-webview-inspect', el.style.outline || '');
                el.style.outline = '2px solid #ff0000';
            });
        },
        deleteElements: function (selector) {
            query(selector).forEach(function (el) {
                el.parentNode && el.parentNode.removeChild(el);
            });
        },
        /* reports the page's videos, images and audios to __native__.onMediaExtract */
        selectMedias: function () {
            var videoArray = [], imageArray = [], audioArray = [];
            query('video').forEach(function (v) {
                sourcesOf(v).forEach(function (url) {
                    videoArray.push({url: absolute(url), quality: v.videoHeight ? v.videoHeight + 'p' : '', poster: v.poster || ''});
                });
            });
            query('audio').forEach(function (a) {
                sourcesOf(a).forEach(function (url) {
                    audioArray.push({url: absolute(url)});
                });
            });
            query('img').forEach(function (i) {
                if (i.src && i.src.indexOf('data:') !== 0) {
                    imageArray.push({url: absolute(i.src)});
                }
            });
            __native__.onMediaExtract(JSON.stringify({videoArray: videoArray, imageArray: imageArray, audioArray: audioArray}));
        },
        /* fills the first password field and the text field before it */
        autofill: function (username, password) {
            query('input[type=password]').slice(0, 1).forEach(function (pass) {
                var inputs = query('input');
                var user = null;
                for (var i = inputs.indexOf(pass) - 1; i >= 0; i--) {
                    var type = (inputs[i].type || 'text').toLowerCase();
                    if (type === 'text' || type === 'email' || type === 'tel') {
                        user = inputs[i];
                        break;
                    }
                }
                if (user) {
                    fire(user, username);
                }
                fire(pass, password);
            });
        }
    };
})();
