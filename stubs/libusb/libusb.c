/*
 * Stand-in for libusb-1.0 (stubs/libusb/libusb.c), for running com.pelderen.lib.stdfu.Stdfu
 * without a USB device. Built as libusb-1.0.so, it exports only the libusb calls
 * com.pelderen.lib.usb.LibUsb binds and presents one USB DFU device, 0483:DF11 (an STM32 in its
 * DFU bootloader), with 64 KiB of flash at 0x08000000 in 1 KiB pages.
 *
 * It keeps the DFU state machine: a DFU_DNLOAD of a command (0x21 + address: set the address
 * pointer; 0x41: mass erase; 0x41 + address: erase that page; 0x92: read unprotect, which erases
 * all flash) or of a data block (block number 2 and up, 1 to 2048 bytes, the transfer size,
 * written at the address pointer + (block number - 2) x 2048) goes to dfuDNLOAD-SYNC; the first
 * DFU_GETSTATUS runs it and reports dfuDNBUSY, the second reports its result: dfuDNLOAD-IDLE, or
 * dfuERROR with errADDRESS for an address or block outside flash. Data is written as flash is:
 * bits are only cleared, and a byte that then differs from the data gives errVERIFY. A DFU_DNLOAD
 * of length zero in dfuDNLOAD-IDLE leaves DFU: DFU_GETSTATUS reports dfuMANIFEST, then the device
 * resets and comes back in DFU mode (dfuIDLE), so handles opened before answer
 * LIBUSB_ERROR_NO_DEVICE. DFU_CLRSTATUS returns to dfuIDLE. Any other request, or a download in
 * the wrong state, is refused with a stall (LIBUSB_ERROR_PIPE) and puts the device in dfuERROR
 * with errSTALLEDPKT.
 *
 * Build: make -C stubs/libusb (into target/libusb-stub/); run Java with
 * -Djna.library.path=target/libusb-stub so JNA loads it instead of the system's libusb.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>

#define FLASH_BASE	0x08000000u
#define FLASH_SIZE	0x10000u
#define PAGE_SIZE	0x400u
#define TRANSFER_SIZE	2048u

enum { LIBUSB_ERROR_INVALID_PARAM = -2, LIBUSB_ERROR_NO_DEVICE = -4, LIBUSB_ERROR_NOT_FOUND = -5,
	LIBUSB_ERROR_PIPE = -9, LIBUSB_ERROR_NO_MEM = -11 };
enum { dfuIDLE = 2, dfuDNLOAD_SYNC, dfuDNBUSY, dfuDNLOAD_IDLE, dfuMANIFEST_SYNC, dfuMANIFEST,
	dfuERROR = 10 };
enum { OK = 0x00, errVERIFY = 0x07, errADDRESS = 0x08, errSTALLEDPKT = 0x0F };
enum { DFU_DNLOAD = 1, DFU_GETSTATUS = 3, DFU_CLRSTATUS = 4, DFU_GETSTATE = 5 };

struct libusb_device_descriptor {
	uint8_t bLength, bDescriptorType;
	uint16_t bcdUSB;
	uint8_t bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize0;
	uint16_t idVendor, idProduct, bcdDevice;
	uint8_t iManufacturer, iProduct, iSerialNumber, bNumConfigurations;
};

struct handle {
	unsigned boot;			/* the boot of the device the handle was opened on */
};

static int context;
static int device;			/* the one device: &device is its libusb_device pointer */
static unsigned boot;		/* counts resets */
static uint8_t state = dfuIDLE, status = OK, result = OK;
static uint8_t command[TRANSFER_SIZE];
static uint16_t command_length, block;
static uint32_t pointer = FLASH_BASE;
static uint8_t flash[FLASH_SIZE];

int libusb_init(void **ctx)
{
	if (ctx)
		*ctx = &context;
	return 0;
}

ssize_t libusb_get_device_list(void *ctx, void ***list)
{
	*list = calloc(2, sizeof(void *));
	if (!*list)
		return LIBUSB_ERROR_NO_MEM;
	(*list)[0] = &device;
	return 1;
}

void libusb_free_device_list(void **list, int unref_devices)
{
	free(list);
}

void *libusb_ref_device(void *dev)
{
	return dev;
}

int libusb_get_device_descriptor(void *dev, struct libusb_device_descriptor *desc)
{
	struct libusb_device_descriptor dfu = { 18, 1, 0x0200, 0, 0, 0, 64, 0x0483, 0xDF11, 0x2200, 1, 2, 3, 1 };

	*desc = dfu;
	return 0;
}

const char *libusb_error_name(int code)
{
	switch (code) {
	case 0: return "LIBUSB_SUCCESS";
	case LIBUSB_ERROR_INVALID_PARAM: return "LIBUSB_ERROR_INVALID_PARAM";
	case LIBUSB_ERROR_NO_DEVICE: return "LIBUSB_ERROR_NO_DEVICE";
	case LIBUSB_ERROR_NOT_FOUND: return "LIBUSB_ERROR_NOT_FOUND";
	case LIBUSB_ERROR_PIPE: return "LIBUSB_ERROR_PIPE";
	case LIBUSB_ERROR_NO_MEM: return "LIBUSB_ERROR_NO_MEM";
	default: return "**UNKNOWN**";
	}
}

int libusb_open(void *dev, struct handle **handle)
{
	if (dev != &device)
		return LIBUSB_ERROR_NO_DEVICE;
	*handle = malloc(sizeof **handle);
	if (!*handle)
		return LIBUSB_ERROR_NO_MEM;
	(*handle)->boot = boot;
	return 0;
}

void libusb_close(struct handle *handle)
{
	free(handle);
}

/* A handle from before the last reset no longer reaches the device. */
static int gone(struct handle *handle)
{
	return !handle || handle->boot != boot;
}

int libusb_set_configuration(struct handle *handle, int configuration)
{
	if (gone(handle))
		return LIBUSB_ERROR_NO_DEVICE;
	return configuration == 1 || configuration == -1 ? 0 : LIBUSB_ERROR_NOT_FOUND;
}

int libusb_claim_interface(struct handle *handle, int iface)
{
	if (gone(handle))
		return LIBUSB_ERROR_NO_DEVICE;
	return iface == 0 ? 0 : LIBUSB_ERROR_NOT_FOUND;
}

/* Runs the downloaded command and returns the status it ends in. */
static uint8_t run(void)
{
	uint32_t address = command[1] | command[2] << 8 | command[3] << 16 | (uint32_t)command[4] << 24;

	if (block) {
		uint32_t offset = pointer - FLASH_BASE + (block - 2u) * TRANSFER_SIZE, i;
		uint8_t written = OK;

		if (offset >= FLASH_SIZE || FLASH_SIZE - offset < command_length)
			return errADDRESS;
		for (i = 0; i < command_length; i++) {
			flash[offset + i] &= command[i];
			if (flash[offset + i] != command[i])
				written = errVERIFY;
		}
		return written;
	}
	if (command_length == 1) {
		memset(flash, 0xFF, sizeof flash);
		return OK;
	}
	if (address - FLASH_BASE >= FLASH_SIZE)
		return errADDRESS;
	if (command[0] == 0x21)
		pointer = address;
	else
		memset(flash + ((address - FLASH_BASE) & ~(PAGE_SIZE - 1)), 0xFF, PAGE_SIZE);
	return OK;
}

static int stall(void)
{
	state = dfuERROR;
	status = errSTALLEDPKT;
	return LIBUSB_ERROR_PIPE;
}

int libusb_control_transfer(struct handle *handle, uint8_t request_type, uint8_t request,
		uint16_t value, uint16_t index, unsigned char *data, uint16_t length, unsigned int timeout)
{
	if (gone(handle))
		return LIBUSB_ERROR_NO_DEVICE;
	if (request_type == 0x21 && request == DFU_DNLOAD && value != 1) {
		if (value == 0 && length == 0 && state == dfuDNLOAD_IDLE) {
			state = dfuMANIFEST_SYNC;
			return 0;
		}
		if ((value ? length < 1 || length > TRANSFER_SIZE : !((length == 5 && data[0] == 0x21)
				|| ((length == 1 || length == 5) && data[0] == 0x41) || (length == 1 && data[0] == 0x92)))
				|| (state != dfuIDLE && state != dfuDNLOAD_IDLE))
			return stall();
		memcpy(command, data, length);
		command_length = length;
		block = value;
		state = dfuDNLOAD_SYNC;
		return length;
	}
	if (request_type == 0x21 && request == DFU_CLRSTATUS && length == 0) {
		state = dfuIDLE;
		status = OK;
		return 0;
	}
	if (request_type == 0xA1 && request == DFU_GETSTATE && length >= 1) {
		data[0] = state;
		return 1;
	}
	if (request_type == 0xA1 && request == DFU_GETSTATUS && length >= 6) {
		if (state == dfuDNLOAD_SYNC) {
			result = run();
			state = dfuDNBUSY;
		} else if (state == dfuDNBUSY) {
			status = result;
			state = result == OK ? dfuDNLOAD_IDLE : dfuERROR;
		} else if (state == dfuMANIFEST_SYNC) {
			state = dfuMANIFEST;
		}
		memset(data, 0, 6);		/* bwPollTimeout 0 and iString 0 */
		data[0] = status;
		data[4] = state;
		if (state == dfuMANIFEST) {
			/* leaves DFU after this reply, then boots again into DFU mode */
			boot++;
			state = dfuIDLE;
			pointer = FLASH_BASE;
		}
		return 6;
	}
	return stall();
}
