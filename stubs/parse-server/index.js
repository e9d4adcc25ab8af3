// Stand-in for the app's backend: the real parse-server package on local PostgreSQL, files on disk,
// served over TLS on loopback at /parse. It answers both the Parse SDK (queries, cloud functions,
// files) and the push REST calls (/parse/functions/...). Started by start.sh, which also makes the
// certificate and the database. package.json pins router 2.2.0: parse-server 9.10.0 requires
// router/lib/layer without declaring it and reads layer.params, which router 2.3.0 dropped.
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');

const env = process.env;
const runDir = env.PARSE_STUB_RUN || path.join(__dirname, 'run');
// parse-server makes ./logs on loading and the files adapter keeps files under ./files: both in run/.
process.chdir(runDir);
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const port = Number(env.PARSE_STUB_PORT || 1337);
const host = '127.0.0.1';
const serverURL = `https://${host}:${port}/parse`;

// Class-level permissions, applied at every start: clients may read what the app queries; the
// push profiles, subscribers and usage rows are for cloud code (master key) only.
const READ_ONLY = { find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {} };
const PRIVATE = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {} };
const OPERATOR = Object.assign({}, READ_ONLY, { protectedFields: { '*': ['password'] } });
const operatorFields = { operatorcode: { type: 'String' }, accountName: { type: 'String' },
  password: { type: 'String' } };
const schema = {
  definitions: [
    { className: 'SessionCloud', fields: operatorFields, classLevelPermissions: OPERATOR },
    { className: 'Brand', fields: operatorFields, classLevelPermissions: OPERATOR },
    { className: 'Whitelabel', fields: operatorFields, classLevelPermissions: OPERATOR },
    { className: 'MultipleBrand', classLevelPermissions: READ_ONLY },
    { className: 'AndroidGraphics', classLevelPermissions: READ_ONLY },
    { className: 'Providers', classLevelPermissions: READ_ONLY },
    { className: 'ProvisioningUser', classLevelPermissions: PRIVATE },
    { className: 'PushProfile', fields: { identifier: { type: 'Number' } },
      classLevelPermissions: PRIVATE },
    { className: 'G729User', classLevelPermissions: PRIVATE },
    { className: 'SessionCloudUser', classLevelPermissions: PRIVATE },
  ],
};

async function main() {
  const server = new ParseServer({
    appId: env.PARSE_STUB_APP_ID || 'YOUR_PARSE_APPLICATION_ID',
    masterKey: fs.readFileSync(path.join(runDir, 'master.key'), 'utf8').trim(),
    databaseURI: env.PARSE_STUB_DATABASE_URI,
    serverURL,
    publicServerURL: serverURL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'parse' }),
    logsFolder: path.join(runDir, 'logs'),
    schema,
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  const tls = {
    key: fs.readFileSync(path.join(runDir, 'server.key')),
    cert: fs.readFileSync(path.join(runDir, 'server.crt')),
  };
  https.createServer(tls, app).listen(port, host, () => {
    // stop.sh ends this process by the id it finds here.
    fs.writeFileSync(path.join(runDir, 'parse-server.pid'), String(process.pid));
    console.log(`parse-server listening on ${serverURL}`);
  });
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
