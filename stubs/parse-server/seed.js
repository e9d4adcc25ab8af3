// Seed data of the local stand-in backend, written through the running server with the master
// key. Idempotent: each row is found by its key and updated in place, images are uploaded once.
// Made-up loopback data only; no Whitelabel is licensed (the licence checks stay in force).
'use strict';

const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const Parse = require('parse/node');

const runDir = process.env.PARSE_STUB_RUN || path.join(__dirname, 'run');
const port = Number(process.env.PARSE_STUB_PORT || 1337);
Parse.initialize(process.env.PARSE_STUB_APP_ID || 'YOUR_PARSE_APPLICATION_ID', undefined,
  fs.readFileSync(path.join(runDir, 'master.key'), 'utf8').trim());
Parse.serverURL = `https://127.0.0.1:${port}/parse`;
const MASTER = { useMasterKey: true };

/** The app's account_name string resource: Whitelabel and MultipleBrand are found by it. */
const ACCOUNT_NAME = 'demo';
const SIZES = ['240x320', '320x480', '480x800', '720x1280', '1080x1920'];

/** A plain PNG of one colour (8-bit RGB, no interlace). */
function solidPng(width, height, rgb) {
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) row.set(rgb, 1 + x * 3);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(height).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

/** Finds className by the equalities in key, sets fields on it (or a new row) and saves. */
async function upsert(className, key, fields) {
  const query = new Parse.Query(className);
  for (const [k, v] of Object.entries(key)) query.equalTo(k, v);
  const row = (await query.first(MASTER)) || new Parse.Object(className);
  row.set(Object.assign({}, key, fields));
  return row.save(null, MASTER);
}

/**
 * A graphics object: logo colours, then for each screen size a logo ("logo<size>", the
 * SessionTalkActivity.LOGO_* keys) and an About picture ("about<size>"), a third of the screen
 * high, in one colour.
 */
async function graphics(name, textColor, backgroundColor, logoRgb, aboutRgb) {
  const row = await upsert('AndroidGraphics', { name },
    { logoTextColor: textColor, logoBackgroundColor: backgroundColor });
  for (const size of SIZES) {
    const [w, h] = size.split('x').map(Number);
    for (const [prefix, rgb] of [['logo', logoRgb], ['about', aboutRgb]]) {
      if (row.get(prefix + size)) continue;
      const png = solidPng(w, Math.round(h / 3), rgb);
      const file = new Parse.File(`${prefix}${size}.png`, { base64: png.toString('base64') },
        'image/png');
      await file.save(MASTER);
      row.set(prefix + size, file);
    }
  }
  return row.save(null, MASTER);
}

function codecs(names) {
  return names.map((name, i) => ({ [`codec${i + 1}`]: name }));
}

/** settings of an operator object, as OperatorActivity.SetConfiguration reads them. */
function settings(providerName, overrides) {
  return {
    provisioning: Object.assign({
      providerName,
      domain: '127.0.0.1',
      proxy: '127.0.0.1:5060',
      transport: 'UDP',
      dtmfmode: 'rfc2833',
      voicemail: '*97',
      balanceurl: '',
      balancetag: '',
      stun: '',
      remotetunnelip: '127.0.0.1',
      expiry: 300,
      brandedconfig: 1,
      pushserverIP: '127.0.0.1:1337',
      usenat64: 'Disabled',
      pushsingleregister: 'Disabled',
      privatepush: 'Disabled',
      blockregpushcall: 'Disabled',
      push_simulate_nat: 'Enabled',
      enablevideo: 'Enabled',
      autovideo: 'Disabled',
      incomingcalls: 'Enabled',
      incomingcallsmode: 'Standard',
      siptraversal: 'Private',
      ipversion: 'Prefer IPV4',
      externalsip: [],
      updateprovisioning: false,
      provisioning_errmsg: '',
      subscribevm: 'Enabled',
      stunWifi: 'Disabled',
      stun3g: 'Disabled',
      udpkeepalive: 'Enabled',
      srtp: 'Disabled',
      usetunnel: 'Disabled',
      sms: 'Enabled',
      useencryption: 'Disabled',
      useg729: 'Disabled',
      usesubdomains: 'Disabled',
      uselog: 'Disabled',
      tlsverify: 'Disabled',
      preconfiguredtype: '0',
      wificodecs: codecs(['G722', 'G711U', 'G711A', 'GSM', 'iLBC', 'G729A']),
      threeGcodecs: codecs(['G729A', 'iLBC', 'GSM', 'G711U', 'G711A', 'G722']),
      videowificodecs: codecs(['H264', 'VP8']),
      videothreegcodecs: codecs(['VP8', 'H264']),
    }, overrides),
    miscellaneous: {
      autoprov: 'Disabled',
      autoprovUrl: '',
      themeColor: '#1565C0',
      contactEmail: 'support@example.invalid',
      title1: 'Getting started', link1: 'https://127.0.0.1:1337/parse/health',
      title2: '', link2: '',
      title3: '', link3: '',
      title4: '', link4: '',
      title5: '', link5: '',
    },
  };
}

async function main() {
  const providers = [
    { Name: 'Loopback UDP', Domain: '127.0.0.1', Proxy: '127.0.0.1:5060', globalip: false,
      globalip3g: true, expiryperiod: 300, srtp: 0, dtmfmode: 1 },
    { Name: 'Loopback TCP', Domain: 'localhost', Proxy: '127.0.0.1:5060', globalip: true,
      globalip3g: true, expiryperiod: 600, srtp: 0, dtmfmode: 0 },
    { Name: 'Loopback TLS', Domain: 'localhost', Proxy: '127.0.0.1:5061', globalip: false,
      globalip3g: false, expiryperiod: 3600, srtp: 1, dtmfmode: 2 },
  ];
  for (const p of providers) await upsert('Providers', { Name: p.Name }, p);

  const blue = await graphics('SessionCloud demo', '#FFFFFF', '#1565C0', [21, 101, 192], [144, 202, 249]);
  const green = await graphics('Brand demo', '#FFFFFF', '#2E7D32', [46, 125, 50], [165, 214, 167]);
  const orange = await graphics('Whitelabel', '#000000', '#EF6C00', [239, 108, 0], [255, 204, 128]);

  await upsert('SessionCloud', { operatorcode: 'demo100' }, {
    password: 'demo-pass', accountName: 'demo', version: 1,
    settings: settings('Demo Operator'), operatorandroidgraphics: blue,
  });
  await upsert('SessionCloud', { operatorcode: 'auto200' }, {
    password: 'auto-pass', accountName: 'autoprov', version: 2,
    settings: Object.assign(settings('Autoprov Operator'), {
      miscellaneous: Object.assign(settings('').miscellaneous,
        { autoprov: 'Enabled', autoprovUrl: 'https://127.0.0.1:1337/parse' }),
    }),
    operatorandroidgraphics: blue,
  });
  await upsert('ProvisioningUser', { classtype: 'SessionCloud', accountName: 'autoprov', username: 'alice' }, {
    password: 'alice-pass',
    externalsip: [{ sipusername: '1001', sippassword: 'secret1001' },
      { sipusername: '1002', sippassword: 'secret1002', subdomain: 'pbx', authusername: 'auth1002' }],
  });

  const parent = await upsert('MultipleBrand', { accountName: ACCOUNT_NAME }, { name: 'Demo brands' });
  await upsert('Brand', { operatorcode: 'brand300' }, {
    password: 'brand-pass', accountName: ACCOUNT_NAME, version: 1, parent,
    settings: settings('Demo Brand', { transport: 'TCP', dtmfmode: 'SIP INFO' }),
    operatorandroidgraphics: green,
  });

  await upsert('Whitelabel', { accountName: ACCOUNT_NAME }, {
    version: 1, licensed: false,
    settings: settings('Demo Whitelabel'), whitelabelandroidgraphics: orange,
  });
  await upsert('ProvisioningUser', { classtype: 'Whitelabel', accountName: ACCOUNT_NAME, username: 'bob' }, {
    password: 'bob-pass',
    externalsip: [{ sipusername: '2001', sippassword: 'secret2001' }],
  });
  console.log('seed data in place');
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
