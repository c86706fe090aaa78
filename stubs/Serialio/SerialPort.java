/*
 * Stand-in for the commercial serial-port library's port type; SerialPortLocal implements it.
 */
package Serialio;

public interface SerialPort
{
}
