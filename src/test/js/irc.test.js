// public/irc.js against the Twitch chat stand-in (node --test; node 20 needs --experimental-websocket).
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { ChatClient, tokenize } from '../../main/assets/public/irc.js';
import { startChat } from '../../../stubs/chat/chat-stub.js';

let chat;
const clients = [];
before(async () => { chat = await startChat({ tokens: { alice: 'tokenA', bob: 'tokenB' } }); ChatClient.url = chat.url; });
after(async () => { clients.forEach((c) => c.close()); await chat.close(); });

function client(channel, auth) {
  const seen = { messages: [], notices: [], status: [] };
  const c = new ChatClient({ message: (m) => seen.messages.push(m), notice: (n) => seen.notices.push(n), status: (s) => seen.status.push(s) });
  c.seen = seen;
  clients.push(c);
  c.connect(channel, auth);
  return c;
}

async function until(fn, what) {
  for (let i = 0; i < 200; i++) { if (fn()) return; await new Promise((r) => setTimeout(r, 10)); }
  assert.fail('timed out waiting for ' + what);
}

test('a signed-in message with an emote reaches another client and tokenizes', async () => {
  const reader = client('room1', null);
  const alice = client('Room1', { login: 'alice', token: 'tokenA' });
  await until(() => reader.seen.status.includes('connected') && alice.seen.status.includes('connected'), 'joins');
  assert.equal(alice.send('hello Kappa'), true);
  assert.deepEqual(alice.seen.messages.at(-1), { name: 'alice', color: '', text: 'hello Kappa', emotes: '', action: false, system: false });
  await until(() => reader.seen.messages.length === 1, 'the message');
  const m = reader.seen.messages[0];
  assert.equal(m.name, 'Alice');
  assert.match(m.color, /^#[0-9A-F]{6}$/);
  assert.equal(m.emotes, '25:6-10');
  assert.deepEqual(tokenize(m.text, m.emotes, null), [
    { t: 'text', text: 'hello ' },
    { t: 'emote', name: 'Kappa', url: 'https://static-cdn.jtvnw.net/emoticons/v2/25/default/dark/1.0' }]);
  alice.send('/me waves');
  await until(() => reader.seen.messages.length === 2, 'the action');
  assert.equal(reader.seen.messages[1].action, true);
  assert.equal(reader.seen.messages[1].text, 'waves');
});

test('an anonymous client cannot send, and hears notices and system lines', async () => {
  const anon = client('room2', null);
  await until(() => anon.seen.status.includes('connected'), 'join');
  assert.equal(anon.send('hi'), false);
  chat.notice('room2', 'Slow mode is on');
  chat.usernotice('room2', 'bob subscribed for 3 months');
  await until(() => anon.seen.notices.length === 1 && anon.seen.messages.length === 1, 'notice and system line');
  assert.equal(anon.seen.notices[0], 'Slow mode is on');
  assert.equal(anon.seen.messages[0].system, true);
  assert.equal(anon.seen.messages[0].text, 'bob subscribed for 3 months');
});

test('a dropped connection says reconnecting and connects again', async () => {
  const bob = client('room3', { login: 'bob', token: 'tokenB' });
  const reader = client('room3', null);
  await until(() => bob.seen.status.includes('connected') && reader.seen.status.includes('connected'), 'joins');
  chat.drop();
  await until(() => bob.seen.status.filter((s) => s === 'connected').length === 2, 'reconnect');
  assert.ok(bob.seen.status.includes('reconnecting'));
  await until(() => reader.seen.status.filter((s) => s === 'connected').length === 2, 'reader reconnect');
  assert.equal(bob.send('back again'), true);
  await until(() => reader.seen.messages.some((m) => m.text === 'back again'), 'message after reconnect');
});

test('a refused login gives its notice and no reconnect', async () => {
  const eve = client('room4', { login: 'eve', token: 'wrong' });
  await until(() => eve.seen.notices.length === 1, 'the notice');
  assert.equal(eve.seen.notices[0], 'Login authentication failed');
  await new Promise((r) => setTimeout(r, 300));
  assert.deepEqual(eve.seen.status, []);
  assert.equal(eve.ws, null);
});

test('tokenize counts code points and skips bad ranges', () => {
  assert.deepEqual(tokenize('😀 <3 x', '9:2-3/7:9-12', null), [
    { t: 'text', text: '😀 ' },
    { t: 'emote', name: '<3', url: 'https://static-cdn.jtvnw.net/emoticons/v2/9/default/dark/1.0' },
    { t: 'text', text: ' x' }]);
  assert.deepEqual(tokenize('plain', '', null), [{ t: 'text', text: 'plain' }]);
});
