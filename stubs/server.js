// Stand-in for the pub/sub back end that the library dials at https://wx-<host>:443; it is not
// the real server. socket.io 2 over https, with the self-signed certificate for wx-localhost in
// tls/. Every client event is answered by an ack {resultCode, content, ...} worked out from what
// the client sent; appkeys and their rights come from appkeys.json. Start: node stubs/server.js
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const file = (name) => fs.readFileSync(path.join(__dirname, name));
const appkeys = JSON.parse(file('appkeys.json'));
const server = https.createServer({ key: file('tls/key.pem'), cert: file('tls/cert.pem') });
const io = require('socket.io')(server, { transports: ['websocket'] });
// sid -> userId of every session authorized since the server started
const sessions = new Map();

const answer = (resultCode, content, extra) => Object.assign({ resultCode, content }, extra);
const newId = (prefix) => prefix + crypto.randomBytes(8).toString('hex');

io.on('connection', (socket) => {
  // The rights of the appkey this socket authorized with; null until then.
  let rights = null;
  const on = (event, handler) => socket.on(event, (data, ack) =>
    handler(data || {}, typeof ack === 'function' ? ack : () => {}));

  on('authorize', (data, ack) => {
    const found = appkeys[data.appkey];
    if (!found) {
      console.log(`authorize refused: ${data.appkey}`);
      return ack(answer(401, 'appkey is invalid'));
    }
    const sid = sessions.has(data.sid) ? data.sid : newId('s-');
    // An anonymous client sends back the sm it was given, and so keeps its userId.
    const userId = data.userId || (data.sm && data.sm.userId) || sessions.get(sid) || newId('u-');
    sessions.set(sid, userId);
    rights = found;
    console.log(`authorize ${data.appkey} sid=${sid} userId=${userId}`);
    ack(answer(200, 'authorized', {
      sid, enablePublish: found.enablePublish, enableSubscribe: found.enableSubscribe, sm: { userId },
    }));
  });

  const onChannel = (event, right, handler) => on(event, (data, ack) => {
    if (!rights || !rights[right]) return ack(answer(401, `${event} is not allowed`));
    if (!data.channel) return ack(answer(400, 'channel is required'));
    console.log(`${event} ${data.channel}${data.guid ? ` guid=${data.guid}` : ''}`);
    handler(data, ack);
  });
  onChannel('subscribe', 'enableSubscribe', (data, ack) => {
    socket.join(data.channel);
    ack(answer(200, 'subscribed', { channel: data.channel }));
  });
  onChannel('unsubscribe', 'enableSubscribe', (data, ack) => {
    socket.leave(data.channel);
    ack(answer(200, 'unsubscribed', { channel: data.channel }));
  });
  onChannel('publish', 'enablePublish', (data, ack) => {
    ack(answer(200, 'published', { guid: data.guid }));
    io.to(data.channel).emit('message', { n: data.channel, c: data.content, t: Date.now(), i: data.guid, a: true });
  });
  on('ack', (data) => console.log(`ack ${data.publishGuid}`));
});

server.listen(443, () => console.log('stub server listening on 443'));
