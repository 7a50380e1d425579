// The article list item of ressort.html and favourites.html: image, sub title, title and teaser.
function text(s) {
    var d = document.createElement('div');
    d.innerHTML = s || '';
    return d.textContent;
}

function articleItem(a, image, onclick) {
    var item = document.createElement('div');
    item.className = 'article';
    item.onclick = onclick;
    if (image) {
        var img = document.createElement('img');
        img.src = image;
        item.appendChild(img);
    }
    var body = document.createElement('div');
    [['sub', a.subTitle], ['title', a.title], ['teaser', a.teaserText]].forEach(function (p) {
        var e = document.createElement('div');
        e.className = p[0];
        e.textContent = text(p[1]);
        body.appendChild(e);
    });
    item.appendChild(body);
    return item;
}
