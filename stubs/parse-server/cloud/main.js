// Cloud code of the local stand-in backend: the functions the app calls through the Parse SDK
// (OperatorActivity, CallControl, CallStateMachine) and through plain HTTPS POSTs to
// /parse/functions/... (PushRegister, CheckProfileExists, UnregisterProfile, PushUnregister,
// SyncProfiles). Every query runs with the master key: the private classes are closed to clients.
'use strict';

const MASTER = { useMasterKey: true };

/** Operator classes the app may name in classtype, with the key of their graphics pointer. */
const OPERATOR_CLASSES = {
  SessionCloud: 'operatorandroidgraphics',
  Brand: 'operatorandroidgraphics',
  Whitelabel: 'whitelabelandroidgraphics',
};

/** AddPushProfile body keys kept for the push server, as PushRegister sends them. */
const PUSH_FIELDS = [
  'username', 'password', 'domain', 'proxy', 'regexpiry', 'pushsingleregister', 'authuser',
  'transport', 'accountname', 'pushprivate', 'proxyrequirenortel', 'outbounddomain',
  'outboundtransport', 'ipversionpreference', 'siptraversal', 'staticip', 'subscribevoicemail',
  'doregister', 'deviceToken', 'deviceType', 'appIdentifier', 'privateip',
];

function graphicsKey(classtype) {
  const key = OPERATOR_CLASSES[classtype];
  if (!key) {
    throw new Parse.Error(Parse.Error.INVALID_CLASS_NAME, `Unknown account type: ${classtype}`);
  }
  return key;
}

function identifierOf(params) {
  if (!Number.isInteger(params.identifier)) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'identifier must be an integer');
  }
  return params.identifier;
}

function identifiersOf(params) {
  const ids = params.identifiers;
  if (!Array.isArray(ids) || !ids.every(Number.isInteger)) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'identifiers must be an array of integers');
  }
  return ids;
}

/**
 * Sign-in of OperatorActivity. With an accountName (the "user:account" code, or a Whitelabel
 * form) the account names the operator and username/password one of its subscribers, whose SIP
 * accounts become settings.provisioning.externalsip; otherwise username is the operator code,
 * checked with its password. Returns the operator object with its graphics (and Brand parent)
 * included, without the password.
 */
Parse.Cloud.define('autoProvisioning', async ({ params }) => {
  const classtype = params.classtype;
  const query = new Parse.Query(classtype)
    .include(graphicsKey(classtype))
    .include('parent')
    .exclude('password');
  if (typeof params.username !== 'string' || params.username === '') {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Operator code required');
  }
  const password = typeof params.password === 'string' ? params.password : '';
  let subscriber = null;
  if (typeof params.accountName === 'string') {
    subscriber = await new Parse.Query('ProvisioningUser')
      .equalTo('classtype', classtype)
      .equalTo('accountName', params.accountName)
      .equalTo('username', params.username)
      .equalTo('password', password)
      .first(MASTER);
    if (!subscriber) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Invalid username or password');
    }
    query.equalTo('accountName', params.accountName);
  } else {
    query.equalTo('operatorcode', params.username).equalTo('password', password);
  }
  const operator = await query.first(MASTER);
  if (!operator) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Invalid operator code or password');
  }
  if (!subscriber) {
    return operator;
  }
  // A changed (dirty) object would go out as a bare pointer: the reply is a copy made from JSON.
  const json = operator.toJSON();
  json.className = classtype;
  json.settings.provisioning = Object.assign({}, json.settings.provisioning, {
    externalsip: subscriber.get('externalsip') || [],
    updateprovisioning: false,
  });
  return Parse.Object.fromJSON(json);
});

/**
 * Usage reporting of CallControl (G729 in use) and CallStateMachine (established calls): one row
 * per operator object and SIP user, counting the reports. Returns that row.
 */
async function recordUsage(className, params) {
  const classtype = params.classtype;
  graphicsKey(classtype);
  await new Parse.Query(classtype).select('objectId').get(params.cloudid, MASTER);
  let row = await new Parse.Query(className)
    .equalTo('cloudid', params.cloudid)
    .equalTo('username', params.username)
    .first(MASTER);
  if (!row) {
    row = new Parse.Object(className, {
      cloudid: params.cloudid,
      username: params.username,
      classtype,
    });
  }
  row.increment('reports');
  return row.save(null, MASTER);
}

Parse.Cloud.define('addG729user', ({ params }) => recordUsage('G729User', params));
Parse.Cloud.define('addSessionClouduser', ({ params }) => recordUsage('SessionCloudUser', params));

/** PushRegister: stores (or replaces) the push profile of one SIP account, keyed by identifier. */
Parse.Cloud.define('AddPushProfile', async ({ params }) => {
  const identifier = identifierOf(params);
  const row = (await new Parse.Query('PushProfile').equalTo('identifier', identifier).first(MASTER))
    || new Parse.Object('PushProfile', { identifier });
  for (const key of PUSH_FIELDS) {
    if (params[key] === undefined || params[key] === null) {
      row.unset(key);
    } else {
      row.set(key, params[key]);
    }
  }
  await row.save(null, MASTER);
  return identifier;
});

/** CheckProfileExists: 0 when the push server holds the profile, 1 when it does not. */
Parse.Cloud.define('CheckProfileExists', async ({ params }) => {
  const count = await new Parse.Query('PushProfile')
    .equalTo('identifier', identifierOf(params))
    .count(MASTER);
  return count > 0 ? 0 : 1;
});

async function deleteProfiles(query) {
  const rows = await query.limit(1000).find(MASTER);
  await Parse.Object.destroyAll(rows, MASTER);
  return rows.length;
}

/** UnregisterProfile: drops one profile; returns how many rows went. */
Parse.Cloud.define('DeleteProfile', ({ params }) =>
  deleteProfiles(new Parse.Query('PushProfile').equalTo('identifier', identifierOf(params))));

/**
 * PushUnregister: the app registers these profiles itself again (foreground, no tunnel), so the
 * push server stops handling them. Returns how many rows went.
 */
Parse.Cloud.define('PushUnregister', ({ params }) =>
  deleteProfiles(new Parse.Query('PushProfile').containedIn('identifier', identifiersOf(params))));

/**
 * SyncProfiles (tunnel mode): the listed profiles are the ones this device still wants pushed;
 * the device's other profiles are dropped. A device is known by its token (none: the rows sent
 * without one). Returns the identifiers the server still holds for the device.
 */
Parse.Cloud.define('SyncProfiles', async ({ params }) => {
  const keep = identifiersOf(params);
  const device = () => {
    const q = new Parse.Query('PushProfile');
    return typeof params.deviceToken === 'string'
      ? q.equalTo('deviceToken', params.deviceToken)
      : q.doesNotExist('deviceToken');
  };
  await deleteProfiles(device().notContainedIn('identifier', keep));
  const held = await device().limit(1000).find(MASTER);
  return held.map(row => row.get('identifier')).sort((a, b) => a - b);
});
