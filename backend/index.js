// The app's backend: a Parse server on 127.0.0.1:1337/parse over the local PostgreSQL 15,
// files on disk (backend/files), seeded with the SystemParams row the app reads.
const path = require('path');
const { ParseServer } = require('parse-server');
const FilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname); // the files adapter stores under ./files

const serverURL = 'http://127.0.0.1:1337/parse';

async function main() {
  await ParseServer.startApp({
    appId: 'weagle-app',
    clientKey: 'weagle-client-key',
    masterKey: 'weagle-master-key',
    serverURL,
    publicServerURL: serverURL,
    databaseURI: process.env.DATABASE_URI || 'postgres://weagle:weagle@127.0.0.1:5432/weagle',
    filesAdapter: new FilesAdapter(),
    fileUpload: { enableForPublic: true },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    mountPath: '/parse',
    host: '127.0.0.1',
    port: 1337,
  });

  const Parse = global.Parse;
  const q = new Parse.Query('SystemParams').equalTo('key', 'UserLimit');
  if (!(await q.first({ useMasterKey: true }))) {
    const row = new Parse.Object('SystemParams');
    row.set({ key: 'UserLimit', value: '5' });
    await row.save(null, { useMasterKey: true });
  }
  console.log('weagle backend ready on ' + serverURL);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
