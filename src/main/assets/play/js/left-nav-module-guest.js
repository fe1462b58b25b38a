// The guest's tabs: only My Space, which is the guest folder.
fetch('/userConfig', {credentials: 'same-origin'})
    .then(function (r) { return r.json(); })
    .then(function (c) {
        var a = document.createElement('a');
        a.href = '/path?path=' + encodeURIComponent(c.guestPath);
        a.textContent = '我的空间';
        var li = document.createElement('div');
        li.appendChild(a);
        document.getElementById('left-nav').appendChild(li);
    });
