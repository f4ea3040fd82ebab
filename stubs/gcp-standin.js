// Stand-in for Google Pub/Sub (v1) and BigQuery (v2) REST APIs, for local runs and tests only: not Google's code.
// Serves the calls this program, Beam's PubsubIO/BigQueryIO and a user make, holding everything in memory.
// Usage: node stubs/gcp-standin.js PORT   (listens on 127.0.0.1)
'use strict';
const http = require('http');
const zlib = require('zlib');

const topics = {}, subscriptions = {}, datasets = {}, tables = {};
let counter = 0;

function send(res, code, body) {
  res.writeHead(code, {'Content-Type': 'application/json'});
  res.end(JSON.stringify(body));
}

function fail(res, code, message, reason) {
  const status = {400: 'INVALID_ARGUMENT', 404: 'NOT_FOUND', 409: 'ALREADY_EXISTS'}[code];
  send(res, code, {error: {code, message, status, errors: [{message, domain: 'global', reason}]}});
}

// Hands pending messages to the pulls that have waited longest.
function deliver(sub) {
  while (sub.waiting.length && sub.pending.length) {
    const answer = sub.waiting.shift();
    answer(sub.pending.splice(0, answer.max));
  }
}

function pull(sub, body, res) {
  const answer = messages => {
    clearTimeout(timer);
    const receivedMessages = messages.map(message => {
      const ackId = String(++counter);
      sub.outstanding[ackId] = message;
      return {ackId, message};
    });
    send(res, 200, receivedMessages.length ? {receivedMessages} : {});
  };
  answer.max = body.maxMessages || 1000;
  const timer = setTimeout(() => {
    sub.waiting.splice(sub.waiting.indexOf(answer), 1);
    answer([]);
  }, 300);
  sub.waiting.push(answer);
  deliver(sub);
}

// Names of the row's fields (nested ones as parent.child) that the schema's fields lack.
function unknownFields(fields, row) {
  return Object.keys(row).flatMap(name => {
    const field = fields.find(f => f.name === name);
    if (!field) return [name];
    if (field.type !== 'RECORD' || row[name] == null) return [];
    return [].concat(row[name]).flatMap(value => unknownFields(field.fields, value).map(n => `${name}.${n}`));
  });
}

// A row in tabledata.list's form: {f: [{v: value}]}, values as strings.
function listRow(fields, row) {
  const value = (field, v) => field.type === 'RECORD' ? listRow(field.fields, v) : String(v);
  return {f: fields.map(field => {
    const v = row[field.name];
    if (v == null) return {v: null};
    return {v: field.mode === 'REPEATED' ? v.map(e => ({v: value(field, e)})) : value(field, v)};
  })};
}

function pubsub(method, path, body, res) {
  let m = path.match(/^\/v1\/(projects\/[^/]+\/topics\/[^/:]+)(:publish)?$/);
  if (m) {
    const name = m[1];
    if (method === 'PUT') {
      if (topics[name]) return fail(res, 409, `Resource already exists in the project: ${name}`, 'alreadyExists');
      topics[name] = [];
      return send(res, 200, {name});
    }
    if (!topics[name]) return fail(res, 404, `Resource not found (resource=${name}).`, 'notFound');
    const messageIds = body.messages.map(msg => {
      const message = {data: msg.data || '', attributes: msg.attributes || {},
        messageId: String(++counter), publishTime: new Date().toISOString()};
      topics[name].forEach(sub => { sub.pending.push(message); deliver(sub); });
      return message.messageId;
    });
    return send(res, 200, {messageIds});
  }
  m = path.match(/^\/v1\/(projects\/[^/]+\/subscriptions\/[^/:]+)(?::(\w+))?$/);
  if (!m) return fail(res, 404, `No such method: ${method} ${path}`, 'notFound');
  const name = m[1], sub = subscriptions[name];
  if (method === 'PUT') {
    if (sub) return fail(res, 409, `Resource already exists in the project: ${name}`, 'alreadyExists');
    if (!topics[body.topic]) return fail(res, 404, `Resource not found (resource=${body.topic}).`, 'notFound');
    const resource = {name, topic: body.topic, pushConfig: {}, ackDeadlineSeconds: body.ackDeadlineSeconds || 10};
    topics[body.topic].push(subscriptions[name] = {resource, pending: [], waiting: [], outstanding: {}});
    return send(res, 200, resource);
  }
  if (!sub) return fail(res, 404, `Resource not found (resource=${name}).`, 'notFound');
  if (m[2] === 'pull') return pull(sub, body, res);
  if (m[2] === 'acknowledge' || (m[2] === 'modifyAckDeadline' && body.ackDeadlineSeconds === 0)) {
    for (const ackId of body.ackIds) {
      // a message given back (deadline 0) is delivered again
      if (m[2] === 'modifyAckDeadline' && sub.outstanding[ackId]) sub.pending.push(sub.outstanding[ackId]);
      delete sub.outstanding[ackId];
    }
    deliver(sub);
  }
  send(res, 200, m[2] ? {} : sub.resource);
}

function bigquery(method, path, body, res) {
  const m = path.match(/^\/bigquery\/v2\/projects\/([^/]+)\/datasets(?:\/([^/]+)(\/tables)?(?:\/([^/]+)(?:\/(insertAll|data))?)?)?$/);
  if (!m) return fail(res, 404, `No such method: ${method} ${path}`, 'notFound');
  const [, project, datasetId, tablesPath, tableId, op] = m;
  if (!datasetId) {
    const key = `${project}:${body.datasetReference.datasetId}`;
    if (datasets[key]) return fail(res, 409, `Already Exists: Dataset ${key}`, 'duplicate');
    return send(res, 200, datasets[key] = {...body, kind: 'bigquery#dataset', id: key});
  }
  const datasetKey = `${project}:${datasetId}`;
  if (!datasets[datasetKey]) return fail(res, 404, `Not found: Dataset ${datasetKey}`, 'notFound');
  if (!tablesPath) return send(res, 200, datasets[datasetKey]);
  if (!tableId) {
    const key = `${datasetKey}.${body.tableReference.tableId}`;
    if (tables[key]) return fail(res, 409, `Already Exists: Table ${key}`, 'duplicate');
    tables[key] = {resource: {...body, kind: 'bigquery#table', id: key, type: 'TABLE'}, rows: []};
    return send(res, 200, tables[key].resource);
  }
  const key = `${datasetKey}.${tableId}`, table = tables[key];
  if (!table) return fail(res, 404, `Not found: Table ${key}`, 'notFound');
  const fields = table.resource.schema.fields;
  if (op === 'data') {
    return send(res, 200, {kind: 'bigquery#tableDataList', totalRows: String(table.rows.length),
      rows: table.rows.map(row => listRow(fields, row))});
  }
  if (op === 'insertAll') {
    const insertErrors = body.rows.map((row, index) => ({index, errors: body.ignoreUnknownValues ? [] :
      unknownFields(fields, row.json).map(name => ({reason: 'invalid', location: name, debugInfo: '',
        message: `no such field: ${name}.`}))})).filter(e => e.errors.length);
    const invalid = new Set(insertErrors.map(e => e.index));
    body.rows.forEach((row, index) => {
      if (invalid.has(index)) return;
      if (!invalid.size || body.skipInvalidRows) table.rows.push(row.json);
      else insertErrors.push({index, errors: [{reason: 'stopped', location: '', debugInfo: '', message: ''}]});
    });
    return send(res, 200, insertErrors.length ? {kind: 'bigquery#tableDataInsertAllResponse', insertErrors} : {});
  }
  if (method === 'PATCH' || method === 'PUT') Object.assign(table.resource, body, {id: key, type: 'TABLE'});
  send(res, 200, table.resource);
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => {
    try {
      let raw = Buffer.concat(chunks);
      if (req.headers['content-encoding'] === 'gzip') raw = zlib.gunzipSync(raw);
      const body = raw.length ? JSON.parse(raw) : {};
      const method = req.headers['x-http-method-override'] || req.method;
      const path = decodeURIComponent(req.url.split('?')[0]);
      (path.startsWith('/bigquery/') ? bigquery : pubsub)(method, path, body, res);
    } catch (e) {
      fail(res, 400, e.message, 'invalid');
    }
  });
}).listen(Number(process.argv[2]), '127.0.0.1', () => console.log(`gcp-standin listening on 127.0.0.1:${process.argv[2]}`));
