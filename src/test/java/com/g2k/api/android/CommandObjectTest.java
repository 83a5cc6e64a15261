/*
 * Checks that CommandObject writes parameters low byte first and reads them back in order from a
 * data buffer.
 */
package com.g2k.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandObjectTest {

	@Test
	public void paramsGoLowByteFirstAndReadBackEqual() throws Exception {
		CommandObject cmd = new CommandObject();
		cmd.addParam((byte) 0x7F);
		cmd.addParam((short) 0x80FF);
		cmd.addParam(0x80FF00FF);
		cmd.addParam(0x1234L);
		assertArrayEquals(new byte[] {0x7F, (byte) 0xFF, (byte) 0x80, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0x80, 0x34},
				cmd.getCommandBuff());

		// The data starts at offset 1 and runs 6 bytes, so the short reads FF 80 and the int the
		// next four bytes.
		cmd.setDataBuf(cmd.getCommandBuff(), 1, 6);
		assertEquals((short) 0x80FF, cmd.getShortParam());
		assertEquals(0x80FF00FF, cmd.getIntParam());
	}
}
