// addDownloadedJsonWithPath(path) of mediacenter.html and weather.html: reads the JSON file the app
// names and hands it to the page's addJson, or calls its downloadNotSuccessful.
function addDownloadedJsonWithPath(path) {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', path.indexOf('file:') === 0 ? path : 'file://' + path, true);
    xhr.onload = function () {
        try { addJson(JSON.parse(xhr.responseText)); } catch (e) { downloadNotSuccessful(); }
    };
    xhr.send();
}
