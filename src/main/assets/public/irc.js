// Twitch chat over WebSocket (IRC with tags and commands), as the chat overlay page uses it:
// new ChatClient({message, notice, status}), connect(channel, {login, token} | null),
// send(text), close(); and tokenize(text, emotes) for Twitch's emotes tag.

export class ChatClient {
  // Twitch's chat WebSocket; a run may point it elsewhere.
  static url = 'wss://irc-ws.chat.twitch.tv:443';

  constructor(handlers) {
    this.h = handlers || {};
    this.ws = null;
    this.closed = true;
    this.channel = '';
    this.auth = null;
    this.retry = 0;
  }

  connect(channel, auth) {
    this.close();
    this.channel = String(channel || '').toLowerCase();
    this.auth = auth && auth.login && auth.token ? auth : null;
    this.closed = false;
    this.open();
  }

  open() {
    const ws = this.ws = new WebSocket(ChatClient.url);
    ws.onopen = () => {
      ws.send('CAP REQ :twitch.tv/tags twitch.tv/commands');
      if (this.auth) ws.send('PASS oauth:' + this.auth.token);
      ws.send('NICK ' + (this.auth ? this.auth.login.toLowerCase() : 'justinfan' + (10000 + Math.floor(Math.random() * 89999))));
      ws.send('JOIN #' + this.channel);
    };
    ws.onmessage = (e) => String(e.data).split('\r\n').forEach((l) => { if (l) this.line(ws, l); });
    ws.onclose = () => {
      if (this.ws !== ws) return;
      this.ws = null;
      if (this.closed) return;
      // Unexpected: connect again, waiting longer after each failure.
      this.status('reconnecting');
      setTimeout(() => { if (!this.closed && !this.ws) this.open(); }, Math.min(30000, 1000 * 2 ** this.retry++));
    };
  }

  status(s) { if (this.h.status) this.h.status(s); }

  line(ws, raw) {
    const m = parse(raw);
    if (m.command === 'PING') ws.send('PONG :' + (m.trailing || 'tmi.twitch.tv'));
    else if (m.command === 'JOIN') { this.retry = 0; this.status('connected'); }
    else if (m.command === 'RECONNECT') ws.close();
    else if (m.command === 'NOTICE') {
      // A refused login is final: the server closes, and the same token would be refused again.
      if (m.trailing === 'Login authentication failed') this.closed = true;
      if (this.h.notice) this.h.notice(m.trailing || '');
    }
    else if (m.command === 'PRIVMSG') this.emit(m);
    else if (m.command === 'USERNOTICE') {
      if (m.tags['system-msg']) this.say({ name: '', color: '', text: m.tags['system-msg'], emotes: '', action: false, system: true });
      if (m.trailing) this.emit(m);
    }
  }

  emit(m) {
    let text = m.trailing || '';
    const action = /^\u0001ACTION .*\u0001$/.test(text);
    if (action) text = text.slice(8, -1);
    this.say({ name: m.tags['display-name'] || m.nick, color: m.tags.color || '', text, emotes: m.tags.emotes || '', action, system: false });
  }

  say(msg) { if (this.h.message) this.h.message(msg); }

  // True when sent; anonymous clients cannot send.
  send(text) {
    text = String(text || '').trim();
    if (!text || !this.auth || !this.ws || this.ws.readyState !== 1) return false;
    const action = text.startsWith('/me ');
    const body = action ? text.slice(4) : text;
    this.ws.send('PRIVMSG #' + this.channel + ' :' + (action ? '\u0001ACTION ' + body + '\u0001' : body));
    // The server does not echo it: show it as the user's own line.
    this.say({ name: this.auth.login, color: '', text: body, emotes: '', action, system: false });
    return true;
  }

  close() {
    this.closed = true;
    const ws = this.ws;
    this.ws = null;
    if (ws) ws.close();
  }
}

// "@tags :nick!user@host COMMAND params :trailing"
function parse(raw) {
  const m = { tags: {}, nick: '', command: '', trailing: '' };
  let rest = raw;
  if (rest.startsWith('@')) {
    const sp = rest.indexOf(' ');
    rest.slice(1, sp).split(';').forEach((kv) => {
      const i = kv.indexOf('=');
      m.tags[i < 0 ? kv : kv.slice(0, i)] = i < 0 ? '' : kv.slice(i + 1)
        .replace(/\\(.)/g, (_, c) => ({ s: ' ', ':': ';', r: '\r', n: '\n' }[c] || c));
    });
    rest = rest.slice(sp + 1);
  }
  if (rest.startsWith(':')) {
    const sp = rest.indexOf(' ');
    m.nick = rest.slice(1, sp).split('!')[0];
    rest = rest.slice(sp + 1);
  }
  const t = rest.indexOf(' :');
  if (t >= 0) { m.trailing = rest.slice(t + 2); rest = rest.slice(0, t); }
  m.command = rest.split(' ')[0];
  return m;
}

// Twitch's emotes tag, "id:start-end,start-end/id:start-end", in code points, into text and
// emote pieces.
export function tokenize(text, emotes, _) {
  const cps = Array.from(String(text || ''));
  const marks = [];
  String(emotes || '').split('/').forEach((part) => {
    const i = part.indexOf(':');
    if (i < 1) return;
    part.slice(i + 1).split(',').forEach((r) => {
      const [a, b] = r.split('-').map(Number);
      if (Number.isInteger(a) && Number.isInteger(b) && a >= 0 && b >= a && b < cps.length) marks.push([a, b, part.slice(0, i)]);
    });
  });
  marks.sort((x, y) => x[0] - y[0]);
  const out = [];
  let pos = 0;
  for (const [a, b, id] of marks) {
    if (a < pos) continue;
    if (a > pos) out.push({ t: 'text', text: cps.slice(pos, a).join('') });
    out.push({ t: 'emote', name: cps.slice(a, b + 1).join(''),
      url: 'https://static-cdn.jtvnw.net/emoticons/v2/' + encodeURIComponent(id) + '/default/dark/1.0' });
    pos = b + 1;
  }
  if (pos < cps.length) out.push({ t: 'text', text: cps.slice(pos).join('') });
  return out;
}
