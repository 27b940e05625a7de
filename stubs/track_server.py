#!/usr/bin/env python3
"""Stand-in for the podcast host and the live stream's server that the URL tracks of
res/values/tracks.xml point at. It serves on 127.0.0.1:8765, from the app's own assets:
/podcast.xml, an RSS feed with an episode for each tone of Audio549193, and those episodes;
/remote.wav; /live, a WAV stream with no length that plays Audio548779's tones over and over until
the client goes; and /7.html, the stream server's status line. It runs until it is killed."""
import glob
import http.server
import os
import struct
import time
import wave

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
ADDRESS = ('127.0.0.1', 8765)
EPISODES = sorted(glob.glob(os.path.join(ASSETS, 'Audio549193', '*.wav')))
FILES = {'/remote.wav': os.path.join(ASSETS, 'Audio548782', 'tone2.wav')}
FILES.update(('/episode%d.wav' % number, path) for number, path in enumerate(EPISODES, 1))
LIVE_TONES = sorted(glob.glob(os.path.join(ASSETS, 'Audio548779', '*.wav')))
MAX_LISTENERS = 32
listeners = []  # the address of each client on /live now
peak = 0
song = os.path.basename(LIVE_TONES[0])


def read(path):
    with wave.open(path) as tone:
        return tone.getparams(), tone.readframes(tone.getnframes())


def feed():
    items = ''
    for number, path in enumerate(EPISODES, 1):
        params = read(path)[0]
        items += ('<item><title>Episode %d</title><description>%s, %.1f s at %d Hz</description>'
                  '<enclosure url="http://%s:%d/episode%d.wav" length="%d" type="audio/wav"/></item>'
                  % (number, os.path.basename(path), params.nframes / params.framerate, params.framerate,
                     *ADDRESS, number, os.path.getsize(path)))
    return ('<?xml version="1.0" encoding="utf-8"?>\n<rss version="2.0"><channel><title>Tones</title>%s'
            '</channel></rss>' % items).encode()


class Handler(http.server.BaseHTTPRequestHandler):

    def do_GET(self):
        if self.path == '/podcast.xml':
            self.send(feed(), 'application/rss+xml')
        elif self.path in FILES:
            with open(FILES[self.path], 'rb') as file:
                self.send(file.read(), 'audio/wav')
        elif self.path == '/7.html':
            params = read(LIVE_TONES[0])[0]
            bitrate = params.framerate * params.nchannels * params.sampwidth * 8 // 1000
            self.send(('<html><body>%d,1,%d,%d,%d,%d,%s</body></html>' % (len(listeners), peak, MAX_LISTENERS,
                       len(set(listeners)), bitrate, song)).encode(), 'text/html')
        elif self.path == '/live':
            self.live()
        else:
            self.send_error(404)

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def live(self):
        global peak, song
        tones = [(os.path.basename(path),) + read(path) for path in LIVE_TONES]
        params = tones[0][1]
        self.send_response(200)
        self.send_header('Content-Type', 'audio/wav')
        self.end_headers()
        listeners.append(self.client_address[0])
        peak = max(peak, len(listeners))
        try:
            # The RIFF and data sizes stay at their largest: the stream has no length.
            self.wfile.write(struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 0xFFFFFFFF, b'WAVE', b'fmt ', 16, 1,
                                         params.nchannels, params.framerate,
                                         params.framerate * params.nchannels * params.sampwidth,
                                         params.nchannels * params.sampwidth, params.sampwidth * 8, b'data', 0xFFFFFFFF))
            while True:
                for song, params, frames in tones:
                    self.wfile.write(frames)
                    time.sleep(params.nframes / params.framerate)
        except ConnectionError:
            pass
        finally:
            listeners.remove(self.client_address[0])


http.server.ThreadingHTTPServer(ADDRESS, Handler).serve_forever()
