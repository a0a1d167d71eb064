package com.lanronix.apps;

import android.content.Context;

import com.lanronix.DeviceIdUtil;
import com.lanronix.crypto.AesCipher;
import com.lanronix.crypto.CryptoException;
import com.lanronix.crypto.DesCipher;
import com.lanronix.crypto.KeyedCipher;
import com.lanronix.crypto.RsaCipher;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.AppLogger;
import com.lanronix.protocol.Checksum;
import com.lanronix.protocol.GteException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeviceSession
{
  private static final int GTE_JOB_FLAG_FORM = 0x01;
  private static final int GTE_JOB_FLAG_RESUBMIT = 0x02;
  private static final int GTE_JOB_FLAG_COPY = 0x08;
  private static final int GTE_JOB_FLAG_DELTA = 0x40;
  private static final int GTE_JOB_FLAG_DOMAIN = 0x80;

  private static final short GTE_RECORD_LAUNCH_FORM = 10;
  private static final short GTE_RECORD_LAUNCH_COMPLETE = 25;
  private static final short GTE_RECORD_LAUNCH_FORM_OPTN = 15;
  private static final short GTE_RECORD_LAUNCH_EXT2 = 18;
  private static final short GTE_RECORD_INFORMATION = 30;

  private static final short GTE_RECORD_LEVEL_GENERAL = 1;
  private static final short GTE_RECORD_LEVEL_SPECIFIC = 2;
  private static final short GTE_RECORD_LEVEL_LITERAL = 256;
  private static final short GTE_RECORD_LEVEL_SUBVERSION = 2048;
  private static final short GTE_RECORD_LEVEL_PACKETIZED = 4096;
  private static final short GTE_RECORD_LEVEL_ENCRYPTED = 512;

  private static final int GTE_PACKET_WORK_OFFSET = 12;
  private static final int GTE_PACKET_DATA_OFFSET = 24;
  private static final int GTE_MAX_CHAL_SIZE = 30;
  private static final int GTE_MIN_EXTLEN = 521;
  private static final int GTE_GTF_RECORD_LEN = 602;
  private static final int GTE_CCP_CHUNK_SIZE = 541;

  private static final int CCP_MAX_STACK_BUFFER = 16384;

  private LaunchOptions options;

  public DeviceSession(LaunchOptions o, Context context)
  {
    if(o == null)
      throw new NullPointerException();
    options = o;
    ioBuffer = null;
    ioBufferSize = 0;
    socket = null;
    usesCipher = false;
    connected = false;
    pending = false;
    aborted = false;
    compressionEnabled = true;
    clientFlags = 0;
    serverFlags = 0;
    protocolVersion = 0;
    serverLimit = 0;
    localAddress = "";
    supportsExtended = false;
    clientFlags |= 0x40;
    clientFlags |= 1;
    appContext = context.getApplicationContext();
  }

  private byte[] macAddress = null;

  private int countMacAddresses(String hostAddress)
  {
    // the hardware address is loaded once, six bytes per entry
    if(macAddress != null)
      return macAddress.length/6;
    macAddress = DeviceIdUtil.getHardwareAddress(appContext);
    return macAddress == null ? -52 : (macAddress.length/6);
  }

  private Context appContext;
  private int writeHeader(int flags, short icoffs)
  {
    int idx, address = 0;
    byte tempBytes[]=new byte[32],outBytes[] = new byte[32], baBuffer[];
    int len;
    String uID, pIn, tStr;

    uID = options.user;
    pIn = options.userPassword;
    tStr = options.domain;
    if(tStr == null) tStr = "";
    String accessId;
    if((flags&GTE_JOB_FLAG_COPY) == 0)
    {
      Arrays.fill(tempBytes, (byte)0);
      byte []t = options.userPassword.getBytes();
      System.arraycopy(t, 0, tempBytes, 0, Math.min(t.length, tempBytes.length - 1));
      checksum.scramble(tempBytes);
      accessId = "";
    }
    else
    {
      accessId = String.format(Locale.US, "%07d", options.instanceId);
      if(options.httpAid != null && options.httpAid.length()>0) accessId += ":"+options.httpAid;
    }
    if((flags&GTE_JOB_FLAG_DOMAIN) != 0)
    {
      if(options.token == null)
        return 0;
      else
        baBuffer = options.token.getBytes();
      Arrays.fill(outBytes, (byte)0);
      System.arraycopy(baBuffer, 0, outBytes, 0, baBuffer.length);
    }
    else
    {
      Arrays.fill(outBytes, (byte)0);
      if(pIn != null && pIn.length()>0)
      {
        baBuffer = pIn.getBytes();
        System.arraycopy(baBuffer, 0, outBytes, 0, Math.min(baBuffer.length, outBytes.length));
      }
    }
    if(uID != null) baBuffer = uID.getBytes();
    else baBuffer = null;

    if((flags&GTE_JOB_FLAG_COPY) == 0)
    {
      if(baBuffer != null) for(idx = 0;idx<baBuffer.length;++idx)
        address += (baBuffer[idx]&0xff);
      for(idx = 0;idx<tempBytes.length && tempBytes[idx] != 0;++idx)
        address += (tempBytes[idx]&0xff);
      checksum.mix(outBytes, address);
    }

    ioBuffer.position(GTE_PACKET_DATA_OFFSET);
    if(protocolVersion < 0x03050701)
    {
      if(uID != null) for(idx = 0;idx<baBuffer.length && ioBuffer.hasRemaining() && baBuffer[idx] != 0;++idx) ioBuffer.put(baBuffer[idx]);
      if(ioBuffer.hasRemaining()) ioBuffer.put((byte)0);
    }
    else
    {
      if(uID != null) for(idx = 0;idx<uID.length() && ioBuffer.hasRemaining();++idx)
        ioBuffer.putChar(uID.charAt(idx));
      if(ioBuffer.hasRemaining()) ioBuffer.putChar((char)0);
    }

    if(pIn != null)
      for(idx = 0;idx<tempBytes.length && ioBuffer.hasRemaining() && tempBytes[idx] != 0;++idx) ioBuffer.put(tempBytes[idx]);
    if(ioBuffer.hasRemaining()) ioBuffer.put((byte)0);

    if(protocolVersion >= 0x03050701)
    {
      if(ioBuffer.hasRemaining())
      {
        // pad so that the following field starts on an even offset
        idx = 0;
        if(pIn != null)
          for(;tempBytes[idx] != 0;++idx) ;
        len = idx;
        ++len;
        if((len&0x0001) != 0)
          ioBuffer.put((byte)0);
      }
    }
    if(pIn != null)
      ioBuffer.put(outBytes, 0, GTE_MAX_CHAL_SIZE);
    else if((flags&GTE_JOB_FLAG_COPY) != 0)
    {
      baBuffer = accessId.getBytes();
      for(idx = 0;idx<baBuffer.length && ioBuffer.hasRemaining() && baBuffer[idx] != 0;++idx) ioBuffer.put(baBuffer[idx]);
      for(idx = baBuffer.length;idx < GTE_MAX_CHAL_SIZE && ioBuffer.hasRemaining();++idx) ioBuffer.put((byte)0);
    }

    if(protocolVersion < 0x03050701)
    {
      baBuffer = tStr.getBytes();
      for(idx = 0;idx<baBuffer.length && ioBuffer.hasRemaining() && baBuffer[idx] != 0;++idx) ioBuffer.put(baBuffer[idx]);
      if(ioBuffer.hasRemaining()) ioBuffer.put((byte)0);
    }
    else
    {
      for(idx = 0;idx<tStr.length() && ioBuffer.hasRemaining();++idx)
        ioBuffer.putChar(tStr.charAt(idx));
      if(ioBuffer.hasRemaining()) ioBuffer.putChar((char)0);
    }
    address = ioBuffer.position();
    RecordHeader header = new RecordHeader(ioBuffer);
    header.setFlags(icoffs);
    header.setLevel((short)0);
    if((flags&GTE_JOB_FLAG_DELTA) != 0)
    {
      header.setKind(GTE_RECORD_LAUNCH_COMPLETE);
      header.setLevel(GTE_RECORD_LEVEL_SPECIFIC);
    }
    else
      if((flags&GTE_JOB_FLAG_DOMAIN) != 0)
      {
        header.setKind(GTE_RECORD_INFORMATION);
        header.setLevel(GTE_RECORD_LEVEL_GENERAL);
      }
      else
        if((flags&GTE_JOB_FLAG_FORM) != 0)
        {
          header.setKind(GTE_RECORD_LAUNCH_FORM);
          if((flags&GTE_JOB_FLAG_COPY) != 0)
            header.setLevel((short)(GTE_RECORD_LEVEL_LITERAL | GTE_RECORD_LEVEL_GENERAL));
          else
            header.setLevel(GTE_RECORD_LEVEL_GENERAL);
        }
        else
          if((flags&GTE_JOB_FLAG_RESUBMIT) != 0)
          {
            header.setKind(GTE_RECORD_LAUNCH_FORM_OPTN);
            header.setLevel(GTE_RECORD_LEVEL_SPECIFIC);
            if((flags&GTE_JOB_FLAG_COPY) != 0)
              header.setLevel((short)(header.getLevel() | GTE_RECORD_LEVEL_LITERAL));
          }
          else
          {
            header.setKind(GTE_RECORD_LAUNCH_EXT2);
            header.setLevel((short) GTE_RECORD_LEVEL_SPECIFIC);
            header.setLevel((short) (header.getLevel() | GTE_RECORD_LEVEL_SUBVERSION));
            if((flags&GTE_JOB_FLAG_COPY) != 0)
              header.setLevel((short)(header.getLevel() | GTE_RECORD_LEVEL_LITERAL));
          }
    header.setTag(0x11090000);
    header.setLeft(clientFlags);
    header.setRight(ioBufferSize-32);

    return address;
  }

  private boolean ensureCryptBuffer(int size)
  {
    if(cryptBufferSize < size)
    {
      ByteBuffer cb = ByteBuffer.allocate(size);
      if(cb == null) return false;
      cb.order(cryptBuffer.order());
      cryptBuffer.position(0);
      cryptBuffer.limit(cryptBuffer.capacity());
      cb.put(cryptBuffer);
      cb.position(0);
      cb.limit(cb.capacity());
      cryptBuffer = cb;
      cryptBufferSize = size;
    }
    return true;
  }

  private boolean ensureInflateBuffer(int size)
  {
    if(inflateBufferSize < size)
  {
    ByteBuffer cb = ByteBuffer.allocate(size);
    if(cb == null) return false;
    cb.order(inflateBuffer.order());
    inflateBuffer.position(0);
    inflateBuffer.limit(inflateBuffer.capacity());
    cb.put(inflateBuffer);
    cb.position(0);
    cb.limit(cb.capacity());
    inflateBuffer = cb;
    inflateBufferSize = size;
  }
    return true;
  }

  private ByteBuffer getCryptBuffer()
  {
    return cryptBuffer;
  }
  private int getCryptBufferSize()
  {
    return cryptBufferSize;
  }

  private ByteBuffer getInflateBuffer()
  {
    return inflateBuffer;
  }
  private int getInflateBufferSize()
  {
    return inflateBufferSize;
  }

  public int initCompression(int level, int bufSize)
  {
  compressionLevel = level;
  if(compressionLevel > 0)
  {
    if(bufSize <= 0) return 1;
    inflateBuffer = ByteBuffer.allocate(bufSize);
    inflateBuffer.order(ByteOrder.LITTLE_ENDIAN);
    if(inflateBuffer == null) return 2;
    inflateBufferSize = bufSize;
    deflater = new Deflater(compressionLevel);
    inflater = new Inflater();
  }
  else
  {
    if(deflater != null)
    {
      deflater.end();
      deflater = null;
    }
    if(inflater != null)
    {
      inflater.end();
      inflater = null;
    }
  }
  return 0;
  }

  public int inflateChunk(int len, int offset, ByteBuffer inBuffer, int inSize) throws DataFormatException
  {
    if(len > 0)
    {
      inBuffer.position(0);
      inflateBuffer.position(0);
      inflateBuffer.limit(offset);
      inBuffer.put(inflateBuffer);
      inflater.setInput(inflateBuffer.array(), inflateBuffer.arrayOffset()+offset, len-offset);
      pendingOffset = 0;
    }
    int bytesWritten;
    int bufOffset = inBuffer.arrayOffset()+offset+pendingOffset;
    int bytesRemaining = inSize-offset-pendingOffset;

    while(!inflater.finished() && bytesRemaining > 0)
    {
      bytesWritten = inflater.inflate(inBuffer.array(), bufOffset, bytesRemaining);
      if(bytesWritten < 0) return -1; // Zlib error
      if(bytesWritten == 0)
      {
        inflater.reset();
        break;
      }
      bufOffset += bytesWritten;
      bytesRemaining -= bytesWritten;
    }

    if(!inflater.finished() && bytesRemaining <= 0)
    {
      pendingOffset = inSize-offset;
      return -2; // only part of the data was inflated
    }
    return inSize-bytesRemaining; // length of the data including the offset
  }

  public void disconnect()
  {
    if(socket != null)
    {
      try
      {
        socket.shutdownInput();
      }
      catch(Exception e) {}
      try
      {
        socket.shutdownOutput();
      }
      catch(Exception e) {}
      try
      {
        socket.close();
      }
      catch(Exception e) {}
      socket = null;
    }
  }

  public void exchange(short flags) throws CryptoException, LaunchException
  {
  RecordHeader header, resultHeader;
  int pIdx, totalLength, bytesRead, receivedLength, inflatedLength;
  int start, end, resultCode, idx;
  byte []keyBuffer;
  int messageSize;
  ByteBuffer recvBuf, readBuf, dataBuf, chunkBuf;

  header = new RecordHeader(ioBuffer);
  pIdx = writeHeader(GTE_JOB_FLAG_COPY|GTE_JOB_FLAG_RESUBMIT, flags);

  if(compressionEnabled)
    header.setLevel((short) (header.getLevel() | GTE_RECORD_LEVEL_PACKETIZED));
  if(usesCipher)
  {
    keyBuffer = symCipher.getKey();
    ioBuffer.position(pIdx);
    ioBuffer.put(keyBuffer, 0, keyLength);
    ioBuffer.position(0);
    end = pIdx+keyLength;
    ioBuffer.put(end, (byte)0);
    ++end;
    // encrypt everything behind the packet header
    ioBuffer.position(GTE_PACKET_DATA_OFFSET);
    ioBuffer.limit(end);

    ByteBuffer encrypted = ByteBuffer.allocate(((end/85+1)<<7)+8);
    encrypted.order(ioBuffer.order());
    rsaCipher.encrypt(ioBuffer, encrypted);
    encrypted.flip();
    ioBuffer.position(GTE_PACKET_DATA_OFFSET);ioBuffer.limit(ioBuffer.capacity());
    ioBuffer.put(encrypted);
    pIdx = ioBuffer.position();
    ioBuffer.position(0);
    header.setLevel((short) (header.getLevel() | GTE_RECORD_LEVEL_ENCRYPTED));
  }
  else
  {
    ioBuffer.put(pIdx, (byte)0);
    ++pIdx;
  }

  if(pIdx <= GTE_CCP_CHUNK_SIZE) totalLength = GTE_CCP_CHUNK_SIZE;
  else totalLength = 2*GTE_CCP_CHUNK_SIZE;

  header.setCode(Integer.reverseBytes(totalLength));

  resultCode = 2038;
  try
  {
    try
    {
      socket.getOutputStream().write(ioBuffer.array(), ioBuffer.arrayOffset(), totalLength);

      if(usesCipher)
      {
        if(!ensureCryptBuffer(CCP_MAX_STACK_BUFFER))
        {
          resultCode = 101;
          throw new LaunchException(101, 0, true);
        }
        recvBuf = getCryptBuffer();
        messageSize = getCryptBufferSize(); 
      }
      else
      {
        recvBuf = ioBuffer;
        messageSize = ioBufferSize; 
      }
      if(compressionEnabled)
      {
        if(!ensureInflateBuffer(CCP_MAX_STACK_BUFFER))
        {
          resultCode = 101;
          throw new LaunchException(101, true);
        }
        dataBuf = getInflateBuffer(); 
        messageSize = getInflateBufferSize(); 
      }
      else
      {
        dataBuf = ioBuffer;
        messageSize = ioBufferSize; 
      }
      resultCode = 2042;
      for(receivedLength = 0;receivedLength < 4;receivedLength += bytesRead)
      {
        bytesRead = socket.getInputStream().read(recvBuf.array(), recvBuf.arrayOffset()+receivedLength, 4-receivedLength);
        if(bytesRead <= 0) throw new LaunchException(2042, true);
      }
      totalLength = Integer.reverseBytes(recvBuf.getInt(0)) & 0x7FFFFFFF;
      if(totalLength > Integer.MAX_VALUE-1000)
      {
        resultCode = 101;
        throw new LaunchException(101, 0, true);
      }
      if(!compressionEnabled && totalLength > ioBufferSize)
        throw new LaunchException(2042, true);
      // the buffers get some room on top of the announced length
      if(usesCipher)
      {
        if(!ensureCryptBuffer(totalLength+1000))
        {
          resultCode = 101;
          throw new LaunchException(101, 0, true);
        }
        readBuf = getCryptBuffer(); 
        messageSize = getCryptBufferSize(); 
      }
      else readBuf = ioBuffer;
      if(compressionEnabled)
      {
        if(!ensureInflateBuffer(totalLength+1000))
        {
          resultCode = 101;
          throw new LaunchException(101, true);
        }
        dataBuf = getInflateBuffer(); 
        messageSize = getInflateBufferSize(); 
      }
      else dataBuf = ioBuffer;
      resultCode = 2042;
      if(!usesCipher) readBuf = dataBuf; // without encryption the data is read straight into place
      for(;receivedLength < totalLength;receivedLength += bytesRead)
      {
        bytesRead = socket.getInputStream().read(readBuf.array(), readBuf.arrayOffset()+receivedLength, totalLength-receivedLength);
        if(bytesRead <= 0) throw new LaunchException(2042, true);
      }

      if(!usesCipher && checksum.keyLength != 0)
      {
        checksum.transform(dataBuf.array(), receivedLength, checksum.key);
      }
      else if(usesCipher)
      {
        dataBuf.position(0);dataBuf.limit(dataBuf.capacity());
        cryptBuffer.position(0);cryptBuffer.limit(4);
        // the length prefix is copied as it is, the rest is decrypted behind it
        dataBuf.put(cryptBuffer);
        cryptBuffer.limit(totalLength);
        symCipher.decrypt(cryptBuffer, dataBuf);
        receivedLength = dataBuf.position();
        header.setCode(Integer.reverseBytes(receivedLength));
      }

      if(compressionEnabled)
      {
        resultHeader = new RecordHeader(dataBuf);
        if((resultHeader.getLevel()&0x8000) != 0)
        {
          // failure replies come uncompressed
          ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity()); // set the size for the append
          dataBuf.position(0);dataBuf.limit(receivedLength);
          ioBuffer.put(dataBuf);
          ioBuffer.position(0);
          dataBuf.position(0);dataBuf.limit(dataBuf.capacity());
          resultCode = 2042;
          inflatedLength = receivedLength;
        }
        else
        {
          resultCode = 2070;
          inflatedLength = inflateChunk(receivedLength, GTE_PACKET_WORK_OFFSET, ioBuffer, ioBufferSize);
          if(inflatedLength == -1) throw new LaunchException(2070, true);
          if(inflatedLength == -2)
          {
            do
            {
              chunkBuf = ByteBuffer.allocate(ioBufferSize<<1);
              if(chunkBuf == null)
              {
                resultCode = 101;
                throw new LaunchException(101, 0, true);
              }
              chunkBuf.order(ioBuffer.order());
              ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity());
              chunkBuf.put(ioBuffer);
              ioBuffer = chunkBuf;
              ioBuffer.position(0);
              ioBufferSize<<=1;
              header = new RecordHeader(ioBuffer);
              inflatedLength = inflateChunk(0, GTE_PACKET_WORK_OFFSET, ioBuffer, ioBufferSize);
            } while(inflatedLength == -2);
            if(inflatedLength == -1) throw new LaunchException(2070, true);
          }
        }
        header.setCode(Integer.reverseBytes(inflatedLength));
      }
      else resultCode = 2042;

      if((header.getLevel()&0x8000) != 0)
      {
        switch(header.getRight())
        {
          case -60:
            header.setRight(-4);
            resultCode = 2046;
            break;
          case -51:
            resultCode = 2083;
            break;
          case -48:
            resultCode = 2082;
            break;
          case -43:
            resultCode = 2080;
            break;
          case -42:
            resultCode = 2012;
            break;
          case -41:
            resultCode = 2011;
            break;
          case -40:
            resultCode = 2049;
            break;
          case -39:
            resultCode = 2010;
            break;
          case -38:
            resultCode = 101;
            break;
          case -37:
            resultCode = 2057;
            break;
          case -34:
            resultCode = 2013;
            break;
          case -31:
            resultCode = 2048;
            break;
          case -30:
            resultCode = 2047;
            break;
          case -21:
            resultCode = 2081;
            break;
          case -4:
            resultCode = 2046;
            break;
          default:
            resultCode = 2099;
            break;
        }
        String txtError;
        if(protocolVersion < 0x03020000)
        {
          for(idx = GTE_PACKET_DATA_OFFSET;ioBuffer.get(idx) != 0;++idx);
          if(idx == GTE_PACKET_DATA_OFFSET)
            txtError = null;
          else
            txtError = new String(ioBuffer.array(), ioBuffer.arrayOffset()+GTE_PACKET_DATA_OFFSET, idx-GTE_PACKET_DATA_OFFSET);
        }
        else
        {
          for(idx = GTE_PACKET_DATA_OFFSET;ioBuffer.getChar(idx) != 0;idx+=2) ;
          if(idx == GTE_PACKET_DATA_OFFSET)
            txtError = null;
          else
          {
            ioBuffer.position(GTE_PACKET_DATA_OFFSET);ioBuffer.limit(idx);
            txtError = ioBuffer.slice().order(ioBuffer.order()).asCharBuffer().toString();
            ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity());
          }
        }
        throw new LaunchException(resultCode, 50001, true, txtError);
      }
      checksum.keyLength = header.getRight();
      checksum.reset();
      byte[]extra=new byte[256];
      pIdx = ioBuffer.getInt(GTE_PACKET_DATA_OFFSET);
      checksum.deriveKey(extra, pIdx);
      checksum.processRange(ioBuffer.array(), GTE_PACKET_DATA_OFFSET+ioBuffer.arrayOffset(),
    		  Integer.reverseBytes(header.getCode())-GTE_PACKET_DATA_OFFSET-2, extra);

      StringBuffer str = new StringBuffer();
      for(ioBuffer.position(GTE_PACKET_DATA_OFFSET+4);;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      options.setUser(str.toString());
      str.setLength(0);
      for(;;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      options.setUserPassword(str.toString());
      str.setLength(0);
      for(;;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      options.setDomain(str.toString());
      str.setLength(0);
      for(;;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      options.setAuthor(str.toString());
      str.setLength(0);
      for(;;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      if(str.length() > 0)
        options.setHttpWorkDir(str.toString());
      else
        if(options.httpWorkDir == null || options.httpWorkDir.length() == 0)
        {
          // fall back to the folder of the application path
          options.setHttpWorkDir(".");
          if(options.author != null)
          {
            for(start = options.author.length();start != 0 &&
                    options.author.charAt(--start) != '\\' &&
                    options.author.charAt(start) != '/';);
            if(start != 0)
            {
              options.setHttpWorkDir(options.author.substring(0, start));
            }
          }
        }
      str.setLength(0);
      for(;;)
      {
        char ch = ioBuffer.getChar();
        if(ch == 0) break;
        str.append(ch);
      }
      if(str.length() > 0)
      {
        options.setHttpParams(str.toString());
      }

      ioBuffer.clear(); // Done with the response data, reset for next transmission
    }
    catch(IOException e)
    {
      throw new LaunchException(resultCode, e);
    }
    catch (DataFormatException e)
    {
      throw new LaunchException(resultCode, e);
    }
  }
  finally
  {
    if(ioBuffer != null)
    {
      ioBuffer.position(0);
      ioBuffer.limit(ioBuffer.capacity());
    }
  }
  }

  public boolean connect(int timeout) throws CryptoException, LaunchException, IOException
  {
    byte []nonce;
    int n, pIdx, port, resultCode, ncType, ncLength, total, bytesRead, remaining, packetLength;

    if(options.address == null)
      throw new LaunchException(2014, true);
    socket = new Socket();
    if(socket == null) return false;
    socket.setTcpNoDelay(true);

    port = options.port;

    remoteAddress = new InetSocketAddress(options.address, port);
    if(remoteAddress.isUnresolved())
      throw new LaunchException(2032, true);
    nonce = remoteAddress.getAddress().getAddress();
    options.nonce = nonce;

    // retry until the timeout has passed, at most one attempt every two seconds
    long start = System.currentTimeMillis();
    long finish = start + (timeout*1000);
    for(;;)
    {
      start = System.currentTimeMillis();
      try
      {
        remaining = (int)(finish - System.currentTimeMillis());
        socket.connect(remoteAddress, remaining > 0 ? remaining : 30000);
        break;
      }
      catch(IOException e)
      {
        if(timeout <= 0 || System.currentTimeMillis() >= finish)
          throw new LaunchException(2033, e);

        n = (int) (System.currentTimeMillis() - start);
        if(n < 2000)
        {
          try
          {
            Thread.sleep(2000-n);
          }
          catch(InterruptedException ex){}

          socket = new Socket();
          socket.setTcpNoDelay(true);
        }
      }
    }
    localAddress = socket.getLocalAddress().getHostAddress();
    connected = true;

    // read the 4 byte packet length first, then the rest of the packet
    for(total = 0; total < 4; total += bytesRead)
    {
      bytesRead = socket.getInputStream().read(ioBuffer.array(), ioBuffer.arrayOffset()+total, 4-total);
      if(bytesRead <= 0) throw new LaunchException(2034, true);
    }
    packetLength = Integer.reverseBytes(ioBuffer.getInt(0));
    if(packetLength < 4 || packetLength > ioBufferSize)
      throw new LaunchException(2034, true);

    for(; total < packetLength; total += bytesRead)
    {
      bytesRead = socket.getInputStream().read(ioBuffer.array(), ioBuffer.arrayOffset()+total, packetLength-total);
      if(bytesRead <= 0) throw new LaunchException(2034, true);
    }

    RecordSummary summary = new RecordSummary(ioBuffer);
    supportsExtended = (summary.getRight()&0x200) != 0;

    ncType = ioBuffer.get(95) - '0';
    n = (short) ncType & 0xFFFF;
    ncLength = ioBuffer.get(97) - '0';
    n <<= 8;
    n += (short) ncLength & 0xFFFF;

    if(n < GTE_MIN_EXTLEN)
      throw new LaunchException(2067, true);
    protocolVersion = ioBuffer.getInt(20);
    resultCode = ioBuffer.getInt(GTE_PACKET_DATA_OFFSET);
    pIdx = ioBuffer.getInt(GTE_PACKET_DATA_OFFSET+4);
    pIdx += 20;
    mappedValue = 0;
    for(n = 0;n < resultCode;++n)
      if(ioBuffer.getShort(pIdx+2*2*n) == clientFlags)
      {
        mappedValue = ioBuffer.getShort(pIdx+(2*n+1)*2);
        break;
      }
    if(protocolVersion < 0x03090303)
      serverLimit = 80;
    else
      serverLimit = new RecordSummary(ioBuffer).getLevel();

    // skip the zero terminated name, the public key text follows
    for(pIdx = 36;ioBuffer.get(pIdx) != 0;++pIdx) ;
    ++pIdx;
    int keyLength = 0;
    for(;ioBuffer.get(pIdx+keyLength) != 0;++keyLength) ;
    usesCipher = keyLength > 0;
    if(!usesCipher)
    {
      pIdx+=keyLength+5;
    }
    else
    {
      if(!cryptoReady)
      {
        usesCipher = false;
        throw new LaunchException(2035, true);
      }
      String temp = rsaCipher.toString()+System.currentTimeMillis();
      int i = temp.indexOf('@');
      if((i >= 0) && (i < (temp.length()-8))) temp = temp.substring(i+1);
      rsaCipher.initPublicKey(ioBuffer.array(), ioBuffer.arrayOffset()+pIdx, temp);
      pIdx+=keyLength+1;

      n = ioBuffer.getShort(pIdx);pIdx+=2;
      keyLength = ioBuffer.getShort(pIdx);pIdx+=2;
      switch (n)
      {
      case 1 :
        symCipher = new AesCipher();
        break;
      case 2 :
        symCipher = new DesCipher();
        break;
      default :
        throw new CryptoException("Unsupported decryption algorithm type "+n);
      }
      symCipher.generateKey((short)keyLength);
      this.keyLength = (short)keyLength;
      cipherType = (short)n;
    }

    resultCode = ioBuffer.getShort(pIdx) << 1;
    pIdx += 2;

    pIdx += resultCode;

    if(protocolVersion > 0x03090304)
    {
      if(supportsExtended)
      {
        n = countMacAddresses(localAddress);
        if(n < 0)
        {
          switch(n)
          {
            case -52:
              throw new LaunchException(2089, true);
            case -38:
              throw new LaunchException(101, true);
            default:
              throw new LaunchException(2089, true);
          }
        }
        if(n != 1)
        {
          AppLogger.logMessage(1, 2, "VTM 1.1.0.9",
                  "ERR: "+(n == 0 ? 2088 : 2087)+
                          " INFO: "+n+" "+(n == 0 ? appContext.getString(R.string.msg_vtm_err_nomacs) : "Too many MAC addresses have been returned."));
        }
      }
    }

    return true;
  }

  public ResourceEntry[] requestRecords(int version, short flags) throws GteException, CryptoException, LaunchException
  {
  RecordHeader header, resultHeader;
  int offset, pIdx, idx, end, totalLength, bytesRead, receivedLength, inflatedLength, resultCode;
  byte []keyBuffer;

  header = new RecordHeader(ioBuffer);
  offset = writeHeader(GTE_JOB_FLAG_DELTA, flags);

  if(version > 0x03090301)
  {
    ioBuffer.putShort(offset, (short) 0);
    offset += 2;
  }

  if(version > 0x03090304 && supportsExtended)
  {
    if(macAddress.length <= 0)
    {
      for(pIdx = 0;pIdx<6;++offset, ++pIdx) ioBuffer.put(offset, (byte) 0);
    }
    else
    {
      for(pIdx = 0;pIdx<6;++offset, ++pIdx)
        ioBuffer.put(offset, macAddress[pIdx]);
    }
  }

  if(compressionEnabled)
    header.setLevel((short) (header.getLevel() | GTE_RECORD_LEVEL_PACKETIZED));
  if(usesCipher)
  {
    keyBuffer = symCipher.getKey();
    ioBuffer.position(offset);
    ioBuffer.put(keyBuffer, 0, keyLength);
    ioBuffer.position(0);
    end = offset+keyLength;
    ioBuffer.put(end, (byte)0);
    ++end;
    // encrypt everything behind the packet header
    ioBuffer.position(GTE_PACKET_DATA_OFFSET);
    ioBuffer.limit(end);

    ByteBuffer encrypted = ByteBuffer.allocate(((end/85+1)<<7)+8);
    encrypted.order(ioBuffer.order());
    rsaCipher.encrypt(ioBuffer, encrypted);
    encrypted.flip();
    ioBuffer.position(GTE_PACKET_DATA_OFFSET);ioBuffer.limit(ioBuffer.capacity());
    ioBuffer.put(encrypted);
    offset = ioBuffer.position();
    ioBuffer.position(0);
    header.setLevel((short) (header.getLevel() | GTE_RECORD_LEVEL_ENCRYPTED));
  }
  else
  {
    ioBuffer.put(offset, (byte) 0);
    ++offset;
  }

  // the request is sent in whole chunks
  pIdx = offset / GTE_CCP_CHUNK_SIZE;
  pIdx += (offset % GTE_CCP_CHUNK_SIZE != 0) ? 1 : 0;
  pIdx *= GTE_CCP_CHUNK_SIZE;

  header.setCode(Integer.reverseBytes(pIdx));

  try
  {
  resultCode = 2038;
  try
  {
    socket.getOutputStream().write(ioBuffer.array(), ioBuffer.arrayOffset(), pIdx);
    
    ByteBuffer recvBuf;
    int messageSize;
    ByteBuffer readBuf;
    ByteBuffer dataBuf;

    if(usesCipher)
    {
      if(!ensureCryptBuffer(CCP_MAX_STACK_BUFFER))
      {
        resultCode = 101;
        throw new LaunchException(101, 0, true);
      }
      recvBuf = getCryptBuffer();
      messageSize = getCryptBufferSize(); 
    }
    else
    {
      recvBuf = ioBuffer;
      messageSize = ioBufferSize; 
    }
    if(compressionEnabled)
    {
      if(!ensureInflateBuffer(CCP_MAX_STACK_BUFFER))
      {
        resultCode = 101;
        throw new LaunchException(101, true);
      }
      dataBuf = getInflateBuffer(); 
      messageSize = getInflateBufferSize(); 
    }
    else
    {
      dataBuf = ioBuffer;
      messageSize = ioBufferSize; 
    }
    resultCode = 2073;
    for(receivedLength = 0;receivedLength < 4;receivedLength += bytesRead)
    {
      bytesRead = socket.getInputStream().read(recvBuf.array(), recvBuf.arrayOffset()+receivedLength, 4-receivedLength);
      if(bytesRead <= 0) throw new LaunchException(2073, true);
    }
    totalLength = Integer.reverseBytes(recvBuf.getInt(0)) & 0x7FFFFFFF;
    if(totalLength > Integer.MAX_VALUE-1000)
    {
      resultCode = 101;
      throw new LaunchException(101, 0, true);
    }
    if(!compressionEnabled && totalLength > ioBufferSize)
      throw new LaunchException(2073, true);
    // the buffers get some room on top of the announced length
    if(usesCipher)
    {
      if(!ensureCryptBuffer(totalLength+1000))
      {
        resultCode = 101;
        throw new LaunchException(101, 0, true);
      }
      readBuf = getCryptBuffer();
      messageSize = getCryptBufferSize();
    }
    else readBuf = ioBuffer;
    if(compressionEnabled)
    {
      if(!ensureInflateBuffer(totalLength+1000))
      {
        resultCode = 101;
        throw new LaunchException(101, true);
      }
      dataBuf = getInflateBuffer();
      messageSize = getInflateBufferSize();
    }
    else dataBuf = ioBuffer;
    if(!usesCipher) readBuf = dataBuf; // without encryption the data is read straight into place
    for(;receivedLength < totalLength;receivedLength += bytesRead)
    {
      bytesRead = socket.getInputStream().read(readBuf.array(), readBuf.arrayOffset()+receivedLength, totalLength-receivedLength);
      if(bytesRead <= 0) throw new LaunchException(2073, true);
    }

    if(!usesCipher && checksum.keyLength != 0)
    {
      checksum.transform(dataBuf.array(), receivedLength, checksum.key);
    }
    else if(usesCipher)
    {
      dataBuf.position(0);dataBuf.limit(dataBuf.capacity());
      cryptBuffer.position(0);cryptBuffer.limit(4);
      // the length prefix is copied as it is, the rest is decrypted behind it
      dataBuf.put(cryptBuffer);
      cryptBuffer.limit(totalLength);
      symCipher.decrypt(cryptBuffer, dataBuf);
      receivedLength = dataBuf.position();
      header.setCode(Integer.reverseBytes(receivedLength));
    }

    if(compressionEnabled)
    {
      resultHeader = new RecordHeader(dataBuf);
      if((resultHeader.getLevel()&0x8000) != 0)
      {
        // failure replies come uncompressed
        ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity()); // set the size for the append
        dataBuf.position(0);dataBuf.limit(receivedLength);
        ioBuffer.put(dataBuf);
        ioBuffer.position(0);
        dataBuf.position(0);dataBuf.limit(dataBuf.capacity());
        resultCode = 2073;
        inflatedLength = receivedLength;
      }
      else
      {
        resultCode = 2070;
        inflatedLength = inflateChunk(receivedLength, GTE_PACKET_WORK_OFFSET, ioBuffer, ioBufferSize);
        if(inflatedLength == -1) throw new LaunchException(2070, true);
        if(inflatedLength == -2)
        {
          ByteBuffer chunkBuf;
          do
          {
            chunkBuf = ByteBuffer.allocate(ioBufferSize<<1);
            if(chunkBuf == null)
            {
              resultCode = 101;
              throw new LaunchException(101, 0, true);
            }
            chunkBuf.order(ioBuffer.order());
            ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity());
            chunkBuf.put(ioBuffer);
            ioBuffer = chunkBuf;
            ioBuffer.position(0);
            ioBufferSize<<=1;
            header = new RecordHeader(ioBuffer);
            inflatedLength = inflateChunk(0, GTE_PACKET_WORK_OFFSET, ioBuffer, ioBufferSize);
          } while(inflatedLength == -2);
          if(inflatedLength == -1) throw new LaunchException(2070, true);
        }
      }
      header.setCode(Integer.reverseBytes(inflatedLength));
    }
    else resultCode = 2073;

    if(1025 != header.getKind())
    {
      resultCode = 2075;
      throw new LaunchException(2075, true);
    }
    if((header.getLevel()&0x8000) != 0)
    {
      switch(header.getRight())
      {
        case -60:
          header.setRight(-4);
          resultCode = 2046;
          break;
        case -59:
          resultCode = 2091;
          break;
        case -58:
          resultCode = 2090;
          break;
        case -57:
          resultCode = 2086;
          break;
        case -51:
          resultCode = 2083;
          break;
        case -48:
          resultCode = 2082;
          break;
        case -43:
          resultCode = 2080;
          break;
        case -42:
          resultCode = 2012;
          break;
        case -41:
          resultCode = 2011;
          break;
        case -40:
          resultCode = 2049;
          break;
        case -39:
          resultCode = 2010;
          break;
        case -38:
          resultCode = 101;
          break;
        case -37:
          resultCode = 2057;
          break;
        case -34:
          resultCode = 2013;
          break;
        case -31:
          resultCode = 2048;
          break;
        case -30:
          resultCode = 2047;
          break;
        case -21:
          resultCode = 2081;
          break;
        case -4:
          resultCode = 2046;
          break;
        default:
          resultCode = 2099;
          break;
      }
      String txtError;
      if(protocolVersion < 0x03020000)
      {
        for(idx = GTE_PACKET_DATA_OFFSET;ioBuffer.get(idx) != 0;++idx);
        if(idx == GTE_PACKET_DATA_OFFSET)
          txtError = null;
        else
          txtError = new String(ioBuffer.array(), ioBuffer.arrayOffset()+GTE_PACKET_DATA_OFFSET, idx-GTE_PACKET_DATA_OFFSET);
      }
      else
      {
        for(idx = GTE_PACKET_DATA_OFFSET;ioBuffer.getChar(idx) != 0;idx+=2) ;
        if(idx == GTE_PACKET_DATA_OFFSET)
         txtError = null;
        else
        {
          ioBuffer.position(GTE_PACKET_DATA_OFFSET);ioBuffer.limit(idx);
          txtError = ioBuffer.slice().order(ioBuffer.order()).asCharBuffer().toString();
          ioBuffer.position(0);ioBuffer.limit(ioBuffer.capacity());
        }
      }
      // append the hardware address to the 2091 and 2086 errors

      if((resultCode == 2086 || resultCode == 2091)
              && macAddress != null && macAddress.length == 6)
      {
        String macStr = String.format("[MAC:\u00a0%02x-%02x-%02x-%02x-%02x-%02x]",
                macAddress[0]&0xff, macAddress[1]&0xff, macAddress[2]&0xff, macAddress[3]&0xff,
                macAddress[4]&0xff, macAddress[5]&0xff);
        if(txtError != null && txtError.length() > 0)
        {
          txtError = txtError+" "+macStr;
        }
        else
          txtError = macStr;
      }
      throw new LaunchException(resultCode, 50005, true, txtError);
    }
    if(version > 0x03050301)
    {
      ioBuffer.position(GTE_PACKET_DATA_OFFSET);ioBuffer.limit(GTE_PACKET_DATA_OFFSET+GTE_GTF_RECORD_LEN);
      ResourceRecord record = new ResourceRecord(ioBuffer.slice().order(ioBuffer.order()));
      optionFlag1 = (record.getStatus()&0x1) != 0;
      optionFlag2 = (record.getStatus()&0x2) != 0;
      optionFlag4 = (record.getStatus()&0x4) != 0;
      serverInfo = record.getName();

      ioBuffer.position(GTE_PACKET_DATA_OFFSET+GTE_GTF_RECORD_LEN);ioBuffer.limit(ioBuffer.capacity());
    }
    else
      ioBuffer.position(GTE_PACKET_DATA_OFFSET);

    pIdx = header.getLeft();
    if(pIdx <= 0)
    {
      resultCode = 2074;
      throw new LaunchException(2074, 0, true);
    }

    ResourceEntry []entries = new ResourceEntry[pIdx];
    for(pIdx = 0;pIdx < entries.length;++pIdx)
      entries[pIdx] = new ResourceEntry(version, ioBuffer);

    return entries;
  }
  catch(IOException e)
  {
    throw new LaunchException(resultCode, e);
  }
  catch (DataFormatException e)
  {
    throw new LaunchException(resultCode, e);
  }
  }
  finally
  {
    if(ioBuffer != null)
    {
      ioBuffer.position(0);
      ioBuffer.limit(ioBuffer.capacity());
    }
  }
  }

  public boolean open() throws LaunchException
  {
    remoteAddress = null;
    boundAddress = null;
    ioBuffer = ByteBuffer.allocate(16384);
    if(ioBuffer == null) throw new LaunchException(101, true);
    ioBuffer.order(ByteOrder.LITTLE_ENDIAN);
    ioBufferSize = 16384;
    cryptoReady = true;

    if(cryptoReady)
    {
      rsaCipher = new RsaCipher();
      if(rsaCipher == null) throw new LaunchException(102, true);
      cryptBuffer = ByteBuffer.allocate(1024);
      if(cryptBuffer == null) throw new LaunchException(101, true);
      cryptBuffer.order(ByteOrder.LITTLE_ENDIAN);
      cryptBufferSize = 1024;
    }

    return true;
  }

  public void disableCompression() { compressionEnabled = false; }

  public int getProtocolVersion()
  {
    return protocolVersion;
  }

  public void closeSocket() throws IOException
  {
    if(!socket.isClosed()) socket.close();
    socket = null;
  }

  private ByteBuffer ioBuffer;
  private int ioBufferSize;
  public ByteBuffer inflateBuffer;
  public int inflateBufferSize;
  private int pendingOffset;

  private ByteBuffer cryptBuffer;
  private int cryptBufferSize;

  private short mappedValue;
  private InetSocketAddress remoteAddress;

  private Socket socket;

  private SocketAddress boundAddress;

  private Checksum checksum = new Checksum();

  private Deflater deflater; // must be released
  private Inflater inflater; // must be released
  private short cipherType;
  private short keyLength;
  private RsaCipher rsaCipher;
  private KeyedCipher symCipher;

  boolean usesCipher;
  private int compressionLevel;
  private boolean cryptoReady;
  boolean connected;
  private boolean pending;
  private boolean aborted;
  private boolean compressionEnabled;
  private short clientFlags;
  private short serverFlags;
  private int protocolVersion;
  private int serverLimit;
  private String localAddress;
  private boolean supportsExtended;

  // Server options reported along with the resource list
  public boolean optionFlag1 = false;
  public boolean optionFlag2 = false;
  public boolean optionFlag4 = false;
  public String serverInfo = "";

}
