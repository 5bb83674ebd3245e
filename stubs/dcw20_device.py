#!/usr/bin/env python3
"""Stand-in for a DCW20 device: a Modbus RTU slave (address 1) on a serial port, normally the peer
end of a socat pty pair. Python 3 standard library only.

It reads the DCW20 Modbus table (src/main/resources/.../tables/Dcw20ModbusTable.csv) for the addresses and
default values of its coils, discrete inputs, input and holding registers, and answers functions
1, 2, 3, 4, 5, 6, 15, 16 and 43/14 (objects 0, 1, 2, 128 and 129, the serial number) from them.
Written values are kept (a value outside the table's range gets exception 3, an unknown address
exception 2); writing 0x7823 to holding register 0x31 reloads the default settings. Input registers
move a little around their defaults and the operating time counts seconds.

Usage: python3 stubs/dcw20_device.py PORT [--serial TEXT]
"""
import argparse
import os
import random
import select
import termios
import time
import tty

TABLE = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources',
                     'com', 'ixnorel', 'lib', 'resources', 'tables', 'Dcw20ModbusTable.csv')
ADDRESS = 1
RELOAD_REGISTER, RELOAD_KEY = 0x31, 0x7823


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def iec_time(t):
    lt = time.localtime(t)
    return [lt.tm_year - 2000, lt.tm_mon << 8 | lt.tm_mday, lt.tm_hour << 8 | lt.tm_min,
            lt.tm_sec * 1000 + int(t * 1000) % 1000]


class Device:
    def __init__(self, serial):
        self.start = time.time()
        self.identification = {0: 'Ixnorel', 1: 'DCW20', 2: '2.12', 128: '0', 129: serial}
        # per Modbus type: address -> (user type, raw min, raw max, default raw, register index in field)
        self.cells = {'COIL': {}, 'DISC_IN': {}, 'IN_REG': {}, 'HOLD_REG': {}}
        with open(TABLE, encoding='utf-8') as f:
            for line in f:
                c = (line.rstrip('\n').split(';') + [''] * 12)[:12]
                if line.startswith('#') or c[0] != 'FIELD':
                    continue
                addr, kind, user = int(c[2], 0), c[3], c[4]
                step = float(c[8] or 1)
                lo, hi = round(float(c[6] or 0) / step), round(float(c[7] or 0) / step)
                raw = round(float(c[11] or 0) / step)
                if user == 'IEC_TIME':
                    values = [None] * 4  # default: the time of the reload
                elif user == 'U32':
                    values = [raw >> 16 & 0xFFFF, raw & 0xFFFF]
                elif user == 'TCD':
                    values = [raw, raw]
                else:
                    values = [raw & 0xFFFF]
                for i, v in enumerate(values):
                    self.cells[kind][addr + i] = (user, lo, hi, v, i)
        self.reload()

    def reload(self):
        self.values = {k: {a: cell[3] for a, cell in cells.items()} for k, cells in self.cells.items()}
        clock = [a for a, cell in self.cells['HOLD_REG'].items() if cell[0] == 'IEC_TIME']
        for a, v in zip(clock, iec_time(time.time())):
            self.values['HOLD_REG'][a] = v

    def read(self, kind, addr):
        if addr not in self.cells[kind]:
            raise ModbusError(2)
        user, lo, hi, default, index = self.cells[kind][addr]
        if kind == 'IN_REG' and user == 'U32':
            seconds = int(time.time() - self.start)
            return seconds >> 16 if index == 0 else seconds & 0xFFFF
        if kind == 'IN_REG':
            signed = default - 0x10000 if user == 'S16' and default & 0x8000 else default
            return max(lo, min(hi, signed + random.randint(-2, 2))) & 0xFFFF
        return self.values[kind][addr]

    def write(self, kind, addr, value):
        if addr not in self.cells[kind]:
            raise ModbusError(2)
        user, lo, hi = self.cells[kind][addr][:3]
        signed = value - 0x10000 if user == 'S16' and value & 0x8000 else value
        if kind == 'HOLD_REG' and user != 'IEC_TIME' and not lo <= signed <= hi:
            raise ModbusError(3)
        self.values[kind][addr] = value
        if kind == 'HOLD_REG' and addr == RELOAD_REGISTER and value == RELOAD_KEY:
            self.reload()

    def answer(self, pdu):
        """Returns the reply PDU for a request PDU."""
        fc = pdu[0]
        kind = {1: 'COIL', 2: 'DISC_IN', 3: 'HOLD_REG', 4: 'IN_REG', 5: 'COIL', 6: 'HOLD_REG',
                15: 'COIL', 16: 'HOLD_REG'}.get(fc)
        if fc == 0x2B and len(pdu) >= 4 and pdu[1] == 0x0E:
            obj = pdu[3]
            if obj not in self.identification:
                raise ModbusError(2)
            text = self.identification[obj].encode('latin-1')
            return bytes([0x2B, 0x0E, pdu[2], 0x83, 0, 0, 1, obj, len(text)]) + text
        if kind is None or len(pdu) < 5:
            raise ModbusError(1)
        addr, count = pdu[1] << 8 | pdu[2], pdu[3] << 8 | pdu[4]
        if fc in (1, 2):
            if not 1 <= count <= 2000:
                raise ModbusError(3)
            bits = [self.read(kind, addr + i) for i in range(count)]
            data = bytes(sum(b << j for j, b in enumerate(bits[i:i + 8])) for i in range(0, count, 8))
            return bytes([fc, len(data)]) + data
        if fc in (3, 4):
            if not 1 <= count <= 125:
                raise ModbusError(3)
            regs = [self.read(kind, addr + i) for i in range(count)]
            return bytes([fc, 2 * count]) + b''.join(r.to_bytes(2, 'big') for r in regs)
        if fc == 5:
            if count not in (0xFF00, 0):
                raise ModbusError(3)
            self.write(kind, addr, 1 if count else 0)
        elif fc == 6:
            self.write(kind, addr, count)
        elif fc == 15:
            for i in range(count):
                self.read(kind, addr + i)
            for i in range(count):
                self.write(kind, addr + i, pdu[6 + i // 8] >> (i % 8) & 1)
        elif fc == 16:
            regs = [pdu[6 + 2 * i] << 8 | pdu[7 + 2 * i] for i in range(count)]
            for i in range(count):
                self.read(kind, addr + i)
            for i, r in enumerate(regs):
                self.write(kind, addr + i, r)
        return pdu[:5]


class ModbusError(Exception):
    def __init__(self, code):
        super().__init__(code)
        self.code = code


def serve(port, device):
    fd = os.open(port, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    attrs = termios.tcgetattr(fd)
    attrs[4] = attrs[5] = termios.B38400
    termios.tcsetattr(fd, termios.TCSANOW, attrs)
    print('DCW20 stand-in on', port, flush=True)
    while True:
        select.select([fd], [], [])
        frame = os.read(fd, 512)
        # a frame ends after 10 ms of silence
        while select.select([fd], [], [], 0.01)[0]:
            frame += os.read(fd, 512)
        if len(frame) < 4 or frame[0] != ADDRESS or crc16(frame[:-2]) != int.from_bytes(frame[-2:], 'little'):
            continue
        pdu = frame[1:-2]
        try:
            reply = device.answer(pdu)
        except (ModbusError, IndexError) as e:
            reply = bytes([pdu[0] | 0x80, e.code if isinstance(e, ModbusError) else 3])
        adu = bytes([ADDRESS]) + reply
        os.write(fd, adu + crc16(adu).to_bytes(2, 'little'))


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description='DCW20 device stand-in (Modbus RTU slave)')
    parser.add_argument('port', help='serial port, e.g. the socat peer /tmp/ttyUSB90-peer')
    parser.add_argument('--serial', default='DCW20-000001', help='serial number (identification object 129)')
    args = parser.parse_args()
    serve(args.port, Device(args.serial))
