#!/usr/bin/env python3
"""Stand-in for the pan-tilt infrared scanner on its serial port.

Opens a pseudo-terminal pair, points a symbolic link (the first argument) at the program's end,
prints that path, then answers the program's one-letter commands as the scanner does:
b to m calibration (printed here), n/o/p/q scan size, a scan, ~ end the scan.
A scan sends "r<room>", then "<number>\t<temperature>" for every point, then "Stop".
With a second argument, a text file, its lines are sent after 'a' instead of a computed scan.

    python3 stubs/scanner.py /tmp/thermal-scanner [lines.txt]
"""
import math
import os
import pty
import signal
import sys
import threading
import time
import tty

COMMANDS = {
    'b': 'middle point: left', 'c': 'middle point: right', 'd': 'middle point: up',
    'e': 'middle point: down', 'f': 'middle point: set',
    'g': 'left bottom: left', 'h': 'left bottom: right', 'i': 'left bottom: up',
    'j': 'left bottom: down', 'k': 'left bottom: set',
    'l': 'middle point selected', 'm': 'left bottom selected',
}
SIZES = {'n': (64, 48), 'o': (48, 36), 'p': (32, 24), 'q': (16, 12)}
ROOM = 21


def scene(x, y, width, height):
    """A warm round spot in a room at ROOM degrees, with a cooler band along the bottom."""
    distance = math.hypot(x / width - 0.6, y / height - 0.4)
    temperature = ROOM + 14 * math.exp(-(distance / 0.15) ** 2)
    if y >= height * 0.8:
        temperature -= 3
    return temperature


def computed_scan(width, height):
    """Yields the lines of a scan, one column at a time (a list of lines per column)."""
    yield ['r%d' % ROOM]
    # The program lays the values out from the last column and the last line backwards.
    for column in range(width):
        x = width - 1 - column
        yield ['%d\t%.2f' % (column * height + row + 1, scene(x, height - 1 - row, width, height))
               for row in range(height)]
    yield ['Stop']


class Scanner:
    def __init__(self, master, lines_file):
        self.master = master
        self.lines_file = lines_file
        self.size = SIZES['n']
        self.closed = True      # no one holds the program's end of the port
        self.scanning = None    # the running scan's stop event

    def send(self, lines):
        os.write(self.master, ''.join(line + '\r\n' for line in lines).encode())

    def scan(self, stop):
        if self.lines_file:
            with open(self.lines_file) as f:
                chunks = [[line.rstrip('\r\n')] for line in f]
        else:
            chunks = computed_scan(*self.size)
        for chunk in chunks:
            # A closed port drops what the scanner sends, as a real serial port does.
            if stop.is_set() or self.closed:
                print('scan ended', flush=True)
                return
            self.send(chunk)
            time.sleep(0.05)
        print('scan sent', flush=True)

    def command(self, letter):
        if letter in COMMANDS:
            print(COMMANDS[letter], flush=True)
        elif letter in SIZES:
            self.size = SIZES[letter]
            print('scan size: %d x %d' % self.size, flush=True)
        elif letter == 'a':
            print('scan: %d x %d' % self.size, flush=True)
            self.scanning = threading.Event()
            threading.Thread(target=self.scan, args=(self.scanning,), daemon=True).start()
        elif letter == '~':
            print('end of scan', flush=True)
            if self.scanning:
                self.scanning.set()

    def serve(self):
        while True:
            try:
                data = os.read(self.master, 64)
            except OSError:
                # EIO: the program's end is closed; look again shortly.
                if not self.closed:
                    print('port closed', flush=True)
                self.closed = True
                time.sleep(0.05)
                continue
            self.closed = False
            for letter in data.decode('latin-1'):
                self.command(letter)


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    link = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    os.close(slave)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(link, flush=True)
    try:
        Scanner(master, sys.argv[2] if len(sys.argv) > 2 else None).serve()
    finally:
        os.remove(link)


if __name__ == '__main__':
    main()
