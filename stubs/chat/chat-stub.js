// STAND-IN for Twitch chat (IRC over WebSocket): a small server on 127.0.0.1 speaking the subset
// that public/irc.js uses. Anonymous justinfan logins may read; PASS oauth:TOKEN + NICK LOGIN must
// match a token it was given. PRIVMSG is relayed to the channel's other clients with the
// display-name, color and emotes tags it computes from its own emote table.
import { WebSocketServer } from 'ws';

const EMOTES = { Kappa: '25', LUL: '425618', PogChamp: '88', '<3': '9' };

export function startChat({ tokens = {} } = {}) {
  const wss = new WebSocketServer({ host: '127.0.0.1', port: 0 });
  const clients = new Set();
  const line = (ws, s) => { if (ws.readyState === 1) ws.send(s + '\r\n'); };
  const toChannel = (ch, s, except) => { for (const c of clients) if (c !== except && c.channels.has(ch)) line(c.ws, s); };

  wss.on('connection', (ws) => {
    const c = { ws, nick: '', pass: '', channels: new Set(), signedIn: false, refused: false };
    clients.add(c);
    ws.on('close', () => clients.delete(c));
    ws.on('message', (data) => String(data).split(/\r?\n/).filter(Boolean).forEach((raw) => {
      if (c.refused) return;   // a refused login gets nothing further
      const sp = raw.indexOf(' ');
      const cmd = sp < 0 ? raw : raw.slice(0, sp);
      const arg = sp < 0 ? '' : raw.slice(sp + 1);
      if (cmd === 'CAP') line(ws, ':tmi.twitch.tv CAP * ACK :' + arg.replace(/^REQ :/, ''));
      else if (cmd === 'PASS') c.pass = arg.replace(/^oauth:/, '');
      else if (cmd === 'NICK') {
        c.nick = arg.toLowerCase();
        c.signedIn = !c.nick.startsWith('justinfan');
        if (c.signedIn && tokens[c.nick] !== c.pass) { c.refused = true; line(ws, ':tmi.twitch.tv NOTICE * :Login authentication failed'); ws.close(); return; }
        line(ws, ':tmi.twitch.tv 001 ' + c.nick + ' :Welcome, GLHF!');
      } else if (cmd === 'JOIN') {
        const ch = arg.replace(/^#/, '').toLowerCase();
        c.channels.add(ch);
        line(ws, ':' + c.nick + '!' + c.nick + '@' + c.nick + '.tmi.twitch.tv JOIN #' + ch);
      } else if (cmd === 'PING') line(ws, 'PONG :' + arg.replace(/^:/, ''));
      else if (cmd === 'PRIVMSG' && c.signedIn) {
        const t = arg.indexOf(' :');
        const ch = arg.slice(0, t).replace(/^#/, '');
        const text = arg.slice(t + 2);
        // Emote ranges of a /me message count on the action's own text.
        const action = /^\u0001ACTION (.*)\u0001$/.exec(text);
        const tags = 'color=' + color(c.nick) + ';display-name=' + c.nick[0].toUpperCase() + c.nick.slice(1)
          + ';emotes=' + emotes(action ? action[1] : text);
        toChannel(ch, '@' + tags + ' :' + c.nick + '!' + c.nick + '@' + c.nick + '.tmi.twitch.tv PRIVMSG #' + ch + ' :' + text, c);
      }
    }));
  });

  return new Promise((resolve) => wss.on('listening', () => resolve({
    url: 'ws://127.0.0.1:' + wss.address().port,
    // A line from Twitch itself to everyone in the channel.
    notice: (ch, text) => toChannel(ch, '@msg-id=x :tmi.twitch.tv NOTICE #' + ch + ' :' + text),
    usernotice: (ch, systemMsg) => toChannel(ch, '@system-msg=' + systemMsg.replace(/ /g, '\\s') + ' :tmi.twitch.tv USERNOTICE #' + ch),
    // Drops every connection, as a network failure would.
    drop: () => { for (const c of clients) c.ws.terminate(); },
    close: () => new Promise((r) => { for (const c of clients) c.ws.terminate(); wss.close(r); }),
  })));
}

function color(nick) {
  let h = 0;
  for (const ch of nick) h = (h * 31 + ch.codePointAt(0)) >>> 0;
  return '#' + (h & 0xffffff).toString(16).padStart(6, '0').toUpperCase();
}

// "id:start-end,..." for each word of the table, positions in code points.
function emotes(text) {
  const found = {};
  let pos = 0;
  for (const word of text.split(' ')) {
    const n = Array.from(word).length;
    if (EMOTES[word]) (found[EMOTES[word]] = found[EMOTES[word]] || []).push(pos + '-' + (pos + n - 1));
    pos += n + 1;
  }
  return Object.entries(found).map(([id, r]) => id + ':' + r.join(',')).join('/');
}
