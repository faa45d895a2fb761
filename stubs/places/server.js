// Stand-in for Google's Places "nearby search" web service
// (GET /maps/api/place/nearbysearch/json?location=LAT,LNG&radius=R&types=T&key=K):
// answers from places.json, keeping the places within radius metres, nearest first.
const http = require('http');
const path = require('path');
const fs = require('fs');

const places = JSON.parse(fs.readFileSync(path.join(__dirname, 'places.json'), 'utf8'));
const port = Number(process.env.PLACES_PORT || 1338);

function metres(lat1, lng1, lat2, lng2) {
  const r = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname !== '/maps/api/place/nearbysearch/json') {
    res.writeHead(404).end();
    return;
  }
  const loc = (url.searchParams.get('location') || '').split(',').map(Number);
  const radius = Number(url.searchParams.get('radius') || 50000);
  let body;
  if (loc.length !== 2 || loc.some(isNaN) || isNaN(radius)) {
    body = { status: 'INVALID_REQUEST', results: [] };
  } else {
    const results = places
      .map(p => ({ p, d: metres(loc[0], loc[1], p.lat, p.lng) }))
      .filter(x => x.d <= radius)
      .sort((a, b) => a.d - b.d)
      .map(({ p }) => ({
        name: p.name,
        reference: p.reference,
        vicinity: p.vicinity,
        geometry: { location: { lat: p.lat, lng: p.lng } },
      }));
    body = { status: results.length ? 'OK' : 'ZERO_RESULTS', results };
  }
  res.writeHead(200, { 'Content-Type': 'application/json; charset=UTF-8' });
  res.end(JSON.stringify(body));
}).listen(port, '127.0.0.1', () => console.log('places stand-in on 127.0.0.1:' + port));
