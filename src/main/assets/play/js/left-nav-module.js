// The app's tabs (RM.tabs, in order), each a link to the JSON route that lists it.
fetch('/userConfig', {credentials: 'same-origin'})
    .then(function (r) { return r.json(); })
    .then(function (c) {
        function path(p) { return '/path?path=' + encodeURIComponent(p); }
        var tabs = [
            ['照片', '/images/list'],
            ['视频', '/videos/list'],
            ['音乐', '/musics/list'],
            ['文档', '/documents/list?fileType=document'],
            ['压缩包', '/documents/list?fileType=zip'],
            ['安装包', '/documents/list?fileType=apk'],
            ['下载目录', path(c.downloadPath)],
            ['我的空间', path(c.uploadPath)],
            ['手机存储', path(c.rootPath)],
            ['文本消息', '/messages/contacts'],
            ['分享中心', '/shares/filelist']
        ];
        var nav = document.getElementById('left-nav');
        tabs.forEach(function (t) {
            var a = document.createElement('a');
            a.href = t[1];
            a.textContent = t[0];
            var li = document.createElement('div');
            li.appendChild(a);
            nav.appendChild(li);
        });
    });
