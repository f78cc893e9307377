/*
 * Drives one activation session as a state machine on dispatcher.state, fed by events that the
 * notify and set methods post and that two worker threads post back. handleRequest picks a branch
 * from the current state and from the event's selector entry, which is the value stored under
 * decode(57, -11, -23). readResponse copies event values into fields inherited from SecureClient.
 * The fetch thread uses those fields to register; once the server reply is kept in serverResponse,
 * the crypto thread uses it to build, send and persist key material. Events that arrive too early
 * are deferred, timers t1 and t2 bound each worker, and handleFallback holds a second set of rules
 * for errors and resets.
 */
package com.ixlevan;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Hashtable;

/**
 * The session uses state 1 and states 513 to 521. Every value from 513 to 521 has bit 512 set,
 * which handleFallback tests to tell an open session from idle.
 */
public final class SessionHandler extends SecureClient implements RequestHandler, ActivationHandler {

   /**
    * Set when a message event reaches state 516 before the bytes event. It is cleared only when a
    * new session starts from state 1.
    */
   private boolean messagePending = false;
   /**
    * Package-private, with a default of 2048. Besides being copied into cryptoConfig in state 514,
    * this field is read again by the crypto thread when it generates the key pair.
    */
   int keySize = 2048;
   private boolean signingEnabled = false;
   /**
    * Server reply taken from the event in state 514. The crypto thread reads its keys and ids,
    * clears them and sets this back to null on success; state 1 also nulls it whenever it is
    * entered with an event.
    */
   private StringAttributes serverResponse;

   public SessionHandler(CommandExecutor executor) {
      super(executor);
   }

   /**
    * Returns true when a branch consumed the event, by acting on it, deferring it or deliberately
    * ignoring it, and false when nothing matched. The retry branches of states 520 and 521 change
    * state without returning, so they fall through to the checks after the if chain.
    */
   public final boolean handleRequest(Hashtable event) throws Exception {
      if(this.dispatcher.state == 1) {
         // Four shared fields are nulled before any kind is checked, so both the start and the
         // wipe branch see only what readResponse takes from this event. storeSuffix and serverUrl
         // are not cleared.
         accountId = null;
         pushSessionId = null;
         masterKey = null;
         activationCode = null;
         this.serverResponse = null;
         this.messagePending = false;
         // This selector value is the one notifyInfo posts. It starts registration: fields are
         // read, the fetch thread runs under timer t1, and state 514 waits for its result.
         if(decode(5, -11, -25).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startFetchThread();
            this.startTimer("t1", timeout);
            this.dispatcher.state = 514;
            return true;
         }

         // This selector value is the one notifyInfoChanged posts. Its userName lands in accountId
         // and its applicationId in storeSuffix, which address the stored records overwritten
         // below.
         if(decode(71, -4, 10).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            BooleanStore.INSTANCE.setFlag(false, accountId, storeSuffix);

            try {
               String storedString;
               // Each of the three stores has its own try, so a StorageException from one still
               // lets the next run. A stored value is overwritten with fillRandom output of equal
               // size, for example a 40-character string from a 40-byte buffer. signStoredData
               // runs even when nothing was stored.
               if((storedString = StringStore.INSTANCE.getString(accountId, storeSuffix)) != null && storedString.length() > 0) {
                  byte[] filler = new byte[storedString.length()];
                  DecryptionHelper.fillRandom(filler);
                  StringStore.INSTANCE.setString(new String(filler), accountId, storeSuffix);
               }

               this.signStoredData();
            } catch (StorageException ignored) {
            }

            try {
               byte[] storedBytes;
               if((storedBytes = ByteStore.INSTANCE.getBytes(accountId, storeSuffix)) != null && storedBytes.length > 0) {
                  byte[] filler = new byte[storedBytes.length];
                  DecryptionHelper.fillRandom(filler);
                  ByteStore.INSTANCE.setBytes(filler, accountId, storeSuffix);
               }

               this.signStoredData();
            } catch (StorageException ignored) {
            }

            // The config is replaced by an empty one whose source is the empty string, not
            // removed.
            try {
               CryptoConfig emptyConfig = new CryptoConfig();
               emptyConfig.source = "";
               ConfigStore.instance.save(emptyConfig, accountId, storeSuffix);
               this.signStoredData();
            } catch (StorageException ignored) {
            }

            return true;
         }
      } else if(this.dispatcher.state == 513) {
         // State 513 starts the fetch the same way state 1 does, but it is triggered by the
         // selector matching decode(127, -6, -25), and no fields are cleared first.
         if(decode(127, -6, -25).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startFetchThread();
            this.startTimer("t1", timeout);
            this.dispatcher.state = 514;
            return true;
         }
      } else if(this.dispatcher.state == 514) {
         // In state 514 this event carries the registration reply under decode(0, -8, 24). Timer
         // t1 stops, and the reply's title, account id, store suffix and owner fill cryptoConfig
         // and the shared fields.
         if(decode(14, -7, 7).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.cancelTimer("t1");
            this.serverResponse = (StringAttributes)event.get(decode(0, -8, 24));
            cryptoConfig = new CryptoConfig(this.serverResponse.getTitle());
            // keySize and signingEnabled are copied into the config here, so calls to setKeySize or
            // setSigningEnabled after this point do not affect this session.
            cryptoConfig.setBitLength(this.keySize);
            cryptoConfig.setVerifyOnLoad(this.signingEnabled);
            cryptoConfig.setDigestAlgorithm(decode(99, -7, -7));
            accountId = this.serverResponse.getAccountId();
            storeSuffix = this.serverResponse.getStoreSuffix();
            algorithm = this.serverResponse.getOwner();
            keyBundle = this.serverResponse == null?null:new KeyBundle(this.serverResponse.getContentTitle(), this.serverResponse.getContent(), this.serverResponse.getContentType(), this.serverResponse.getKeyData(), this.serverResponse.getPurpose());
            // NamedKey is submitted before ApplyTask on the same channel. State 516 then waits for
            // the bytes event that notifyBytes posts.
            this.channel.submit(new Command[]{new NamedKey(this, accountId)});
            this.decode(5, -11, -25);
            this.channel.submit(new Command[]{new ApplyTask(this, this.decode(5, -11, -25), cryptoConfig, keyBundle, null)});
            this.dispatcher.state = 516;
            return true;
         }

         // Matches either the timeout kind built by timeoutEvent or the kind decode(46, -8, 9).
         // Both stop t1 and pass the selector value to handleTimeout before moving to state 520.
         if(decode(65, -9, 26).equals(event.get(decode(57, -11, -23))) || decode(46, -8, 9).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.cancelTimer("t1");
            this.handleTimeout(this, (String)event.get(decode(57, -11, -23)));
            this.dispatcher.state = 520;
            return true;
         }

         // A bytes event that arrives while registration still runs is handed to dispatcher.defer
         // instead of being read here. Only states 516 and 515 read it through readResponse.
         if(decode(69, -11, -10).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.defer(event);
            return true;
         }
      } else if(this.dispatcher.state == 520) {
         // A retry restarts the fetch with the fields kept from before, since nothing is cleared
         // and readResponse is not called.
         if(decode(123, -9, 24).equals(event.get(decode(57, -11, -23)))) {
            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startFetchThread();
            this.startTimer("t1", timeout);
            this.dispatcher.state = 514;
         } else {
            // The reset kind that resetEvent builds. It calls dispatcher.reset, sets state 1, then
            // calls release, the same three steps as in states 519 and 521.
            if (decode(96, -10, 11).equals(event.get(decode(57, -11, -23)))) {
               this.dispatcher.reset();
               this.dispatcher.state = 1;
               this.dispatcher.release(this);
               return true;
            }

            // A late success event or a decode(88, -9, 11) event after a failure is swallowed, so
            // it cannot move the session on.
            if (event.get(decode(57, -11, -23)).equals(decode(14, -7, 7)) || event.get(decode(57, -11, -23)).equals(decode(88, -9, 11))) {
               return true;
            }
         }
      } else if(this.dispatcher.state == 516) {
         // The bytes event stores the master key in masterKey through readResponse. The branch
         // below then chooses between waiting in state 517 and starting the crypto thread at once.
         if(decode(69, -11, -10).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            // If a message event came in earlier (messagePending) or the config is signed, the
            // crypto work waits in 517 for the message before it starts.
            if(this.cryptoConfig.isSigned() || this.messagePending) {
               this.channel.submit(new Command[]{new LoggedValue(this)});
               this.dispatcher.state = 517;
               return true;
            }

            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startCryptoThread();
            this.startTimer("t2", timeout);
            this.dispatcher.state = 518;
            return true;
         }

         // A message that arrives before the bytes event sets messagePending and is deferred. The
         // bytes branch then routes through 517 to pick it up.
         if(decode(7, -10, -10).equals(event.get(decode(57, -11, -23)))) {
            this.messagePending = true;
            this.dispatcher.defer(event);
            return true;
         }
      } else if(this.dispatcher.state == 517) {
         // The message event read here sets pushSessionId from the message text and purpose to
         // ResponseCode.ZERO, the values setMessage put in. The crypto thread then starts under
         // timer t2.
         if(decode(7, -10, -10).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startCryptoThread();
            this.startTimer("t2", timeout);
            this.dispatcher.state = 518;
            return true;
         }
      } else if(this.dispatcher.state == 515) {
         // Reached after a retry from state 518 or 521. The fresh bytes event supplies masterKey
         // again before the crypto thread restarts.
         if(decode(69, -11, -10).equals(event.get(decode(57, -11, -23)))) {
            this.readResponse(event);
            this.channel.submit(new Command[]{new LoggedValue(this)});
            this.startCryptoThread();
            this.startTimer("t2", timeout);
            this.dispatcher.state = 518;
            return true;
         }
      } else if(this.dispatcher.state == 518) {
         // Event decode(25, 0, 7) ends the crypto wait: t2 stops, and state 519 leaves only a
         // reset or a decode(88, -9, 11) event to handle.
         if(decode(25, 0, 7).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.cancelTimer("t2");
            this.dispatcher.state = 519;
            return true;
         }

         // A retry during the crypto work stops t2 and waits in state 515 for a new bytes event.
         if(decode(123, -9, 24).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.cancelTimer("t2");
            this.dispatcher.state = 515;
            return true;
         }

         // The same two failure kinds as in state 514, here leading to state 521. The crypto
         // thread checks for 521 after its network call and drops its result if it finds it.
         if(decode(65, -9, 26).equals(event.get(decode(57, -11, -23))) || decode(46, -8, 9).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.cancelTimer("t2");
            this.handleTimeout(this, (String)event.get(decode(57, -11, -23)));
            this.dispatcher.state = 521;
            return true;
         }
      } else if(this.dispatcher.state == 521) {
         // A retry from the failure state goes to 515, as from 518: the crypto thread has spent
         // the master key, so it restarts on a fresh bytes event.
         if(decode(123, -9, 24).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.state = 515;
         } else {
            if(decode(96, -10, 11).equals(event.get(decode(57, -11, -23)))) {
               this.dispatcher.reset();
               this.dispatcher.state = 1;
               this.dispatcher.release(this);
               return true;
            }

            if(decode(25, 0, 7).equals(event.get(decode(57, -11, -23))) || decode(88, -9, 11).equals(event.get(decode(57, -11, -23)))) {
               return true;
            }
         }
      } else if(this.dispatcher.state == 519) {
         // State 519 ends only on a reset, which returns to idle and releases this handler.
         if(decode(96, -10, 11).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.reset();
            this.dispatcher.state = 1;
            this.dispatcher.release(this);
            return true;
         }

         if(decode(88, -9, 11).equals(event.get(decode(57, -11, -23)))) {
            return true;
         }
      }

      // A reset also ends a session that waits for the PIN (515 to 517), as it does in 519 to 521.
      if(this.dispatcher.state >= 515 && this.dispatcher.state <= 517 && decode(96, -10, 11).equals(event.get(decode(57, -11, -23)))) {
         this.dispatcher.reset();
         this.dispatcher.state = 1;
         this.dispatcher.release(this);
         return true;
      }

      // While any session runs, a new start or wipe request is deferred rather than mixed into the
      // current session.
      if(this.dispatcher.state != 1) {
         if(decode(5, -11, -25).equals(event.get(decode(57, -11, -23))) || decode(71, -4, 10).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.defer(event);
            return true;
         }
      }

      return false;
   }

   /**
    * With a session open (bit 512 set, true for every state from 513 to 521), this turns
    * decode(46, -8, 9) and decode(88, -9, 11) into a TokenResult and returns to idle. Outside a
    * session it handles only a reset.
    */
   public final boolean handleFallback(Hashtable event) throws Exception {
      if((this.dispatcher.state & 512) != 0) {
         // Wraps the error held by serverResponse in a result of size 10. The dispatcher is reset
         // and state set to 1 before the TokenResult is submitted, but release is not called in
         // this branch.
         if(decode(46, -8, 9).equals(event.get(decode(57, -11, -23)))) {
            Attributes result = new Attributes() {
               public String getKeyword() {
                  return "resp";
               }

               public byte[] getBlob() {
                  return null;
               }

               public int getRevision() {
                  return 0;
               }

               public int getSize() {
                  return 10;
               }

               public Throwable getError() {
                  // Reads serverResponse when called, not when the object is built, so it returns
                  // whatever the field holds at that moment.
                  return SessionHandler.this.serverResponse.getError();
               }

               public void setKeyword(String keyword) {
               }

               public void setOwner(String owner) {
               }

               public void setBlob(byte[] blob) {
               }

               public void setRevision(int revision) {
               }

               public void setSize(int size) {
               }

               public void setError(Failure failure) {
               }

               public int getStatus() {
                  return 0;
               }

               public void setStatus(int status) {
               }

               @Override
               public String toString() {
                  return super.toString();
               }
            };
            this.dispatcher.reset();
            this.dispatcher.state = 1;
            this.channel.submit(new Command[]{new TokenResult(this, result, this.decode(5, -11, -25))});
            return true;
         }

         // Builds a result of size 3 whose keyword and error come from the event under decode(0,
         // -3, 7) and decode(5, 0, -6). Those calls use the decoder of this inner class, not the
         // outer one.
         if(decode(88, -9, 11).equals(event.get(decode(57, -11, -23)))) {
            this.dispatcher.state = 1;
            this.dispatcher.reset();
            Attributes failure = new Attributes() {
               private static final byte[] enc = new byte[]{-12, -3, 19, -3, 0, 20, -20, 3, 12, 5, -10, 7, 0};

               public String getKeyword() {
                  return (String)event.get(decode(0, -3, 7));
               }

               public byte[] getBlob() {
                  return null;
               }

               public int getRevision() {
                  return 0;
               }

               public int getSize() {
                  return 3;
               }

               public Throwable getError() {
                  return (Throwable)event.get(decode(5, 0, -6));
               }

               public void setKeyword(String keyword) {
               }

               public void setOwner(String owner) {
               }

               public void setBlob(byte[] blob) {
               }

               public void setRevision(int revision) {
               }

               public void setSize(int size) {
               }

               public void setError(Failure failure) {
               }

               public int getStatus() {
                  return 0;
               }

               public void setStatus(int status) {
               }

               @Override
               public String toString() {
                  return super.toString();
               }

               // Rebuilds a string from the table: each character is the previous one plus a delta.
               private static String decode(int index, int length, int value) {
                  // Output length is length plus 9 and the first byte is value plus 107. Each next
                  // byte is the previous byte plus table[index] minus 1, with index rising by one
                  // per byte. For example, a length argument of -3 yields 6 characters built from
                  // entries index through index plus 4.
                  int pos = 0;
                  byte[] table = enc;
                  value += 107;
                  length += 9;
                  byte[] out = new byte[length];
                  int previous = 0;
                  int step = 0;
                  boolean emit;
                  if(table == null) {
                     previous = length;
                     step = index;
                     emit = false;
                  } else {
                     emit = true;
                  }

                  while(true) {
                     if(emit) {
                        out[pos] = (byte)value;
                        if(++pos >= length) {
                           return new String(out, 0);
                        }

                        previous = value;
                        step = table[index];
                        emit = false;
                        continue;
                     }

                     index++;
                     value = previous + step - 1;
                     emit = true;
                  }
               }
            };
            this.channel.submit(new Command[]{new TokenResult(this, failure, this.decode(5, -11, -25))});
            return true;
         }
      } else if(event.get(decode(57, -11, -23)).equals(decode(96, -10, 11))) {
         this.dispatcher.reset();
         this.dispatcher.release(this);
         this.dispatcher.state = 1;
         return true;
      }

      return false;
   }

   /**
    * Posts the wipe request that state 1 handles. Its keys are the ones readResponse copies into
    * accountId and storeSuffix; because state 1 nulls accountId first, a missing userName leaves
    * accountId null for the wipe.
    */
   public final void notifyInfoChanged(ActivationInfo info) {
      Hashtable event;
      (event = new Hashtable()).put(decode(57, -11, -23), decode(71, -4, 10));
      if(info.userName != null) {
         event.put(decode(105, -8, -7), info.userName);
      }

      if(info.applicationId != null) {
         event.put(decode(10, -9, 7), info.applicationId);
      }

      this.dispatcher.post(event);
   }

   /**
    * Posts the start request. status always goes in under decode(51, -7, 22) and is read back as
    * purpose; the other fields go in only when non-null. readResponse copies pushSessionId,
    * serverUrl, activationCode, userName (into accountId) and applicationId (into storeSuffix); it
    * does not read the keys that carry serialNumber and deviceId.
    */
   public final void notifyInfo(ActivationInfo info) {
      Hashtable event = new Hashtable();
      event.put(decode(51, -7, 22), info.status);
      event.put(decode(57, -11, -23), decode(5, -11, -25));
      if(info.serialNumber != null) {
         event.put(decode(127, -6, -25), info.serialNumber);
      }

      if(info.pushSessionId != null) {
         event.put(decode(110, 0, -7), info.pushSessionId);
      }

      if(info.userName != null) {
         event.put(decode(105, -8, -7), info.userName);
      }

      if(info.serverUrl != null) {
         event.put(decode(94, -11, 7), info.serverUrl);
      }

      if(info.activationCode != null) {
         event.put(decode(92, -11, 7), info.activationCode);
      }

      if(info.applicationId != null) {
         event.put(decode(10, -9, 7), info.applicationId);
      }

      if(info.deviceId != null) {
         event.put(decode(80, -5, 25), info.deviceId);
      }

      this.dispatcher.post(event);
   }

   /**
    * Runs the registration call on a new thread stored in call, and that thread reports only by
    * posting events. If building or starting the thread throws, an error event is posted at once
    * with postImmediately.
    */
   private void startFetchThread() {
      try {
         (call = new Thread(new Runnable() {
            private static final byte[] enc = new byte[]{-10, 17, 5, -6, 11, -10, -1, 21, -1, 2, 5, 20, -40, 40, -2, 14, 22, -18, 5, 14, 7, -8, 9, 2, -11, 16, 7, -14, 16, 16, -23, 16, 3, 0, 6, 16, -7, -4, -6, 22, -5, -8, 1, 20, -12, 2, 13, -6, 16, 3, 0, 6};

            public void run() {
               try {
                  // A blocking network call that uses the fields readResponse filled. It runs off
                  // the thread that handles events, so state may change while it waits.
                  StringAttributes result = serviceClient.sendRegistration(activationCode, pushSessionId, accountId, storeSuffix, serverUrl);
                  // If the session failed in state 514 while this call ran, the result is dropped.
                  // No other state is checked here.
                  if(dispatcher.state == 520) {
                     return;
                  }

                  // A non-empty notice is shown whatever the outcome. The last argument is true
                  // for every size except 0.
                  if(result.getNotice() != null && result.getNotice().length() > 0) {
                     SessionHandler.this.showServerMessage(SessionHandler.this, result.getNoticeTitle(), result.getNotice(), result.getSize() != 0);
                  }

                  // Size 0 means success. verifyCipherSuite runs first when needed, then the
                  // success event carries the whole result.
                  if(result.getSize() == 0) {
                     CryptoConfig config = new CryptoConfig(result.getTitle());
                     // verifyCipherSuite is called only when the title's config asks for compression or
                     // integrity.
                     if(config.useCompression || config.useIntegrity) {
                        serviceClient.verifyCipherSuite(serverUrl, config.useCompression, config.useIntegrity);
                     }

                     Hashtable successEvent;
                     (successEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(7, -16, 10));
                     successEvent.put(this.decode(24, -17, 0), result);
                     dispatcher.post(successEvent);
                     return;
                  }

                  // Size 3 posts an error with the server's error code, and size 1 posts one with
                  // a fixed code string. Any other size posts nothing.
                  if(result.getSize() == 3) {
                     Hashtable errorEvent;
                     (errorEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(11, -18, 48));
                     errorEvent.put(this.decode(24, -17, 5), result.getErrorCode());
                     errorEvent.put(this.decode(11, -14, 16), result.getError());
                     errorEvent.put(this.decode(24, -17, 0), result);
                     dispatcher.post(errorEvent);
                  } else if(result.getSize() == 1) {
                     Hashtable errorEvent;
                     (errorEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(11, -18, 48));
                     errorEvent.put(this.decode(24, -17, 5), this.decode(-7, 0, 24));
                     errorEvent.put(this.decode(11, -14, 16), result.getError());
                     errorEvent.put(this.decode(24, -17, 0), result);
                     dispatcher.post(errorEvent);
                  }

               } catch (CodedException codedError) {
                  codedError.printStackTrace();
                  Hashtable errorEvent;
                  (errorEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(11, -18, 48));
                  // Code 5 ends the thread with no event posted; every other code is turned into a
                  // name by errorCodeName.
                  switch(codedError.code) {
                  case 5:
                     return;
                  default:
                     errorEvent.put(this.decode(24, -17, 5), errorCodeName(codedError.code));
                     errorEvent.put(this.decode(11, -14, 16), codedError);
                     dispatcher.post(errorEvent);
                  }
               } catch (Exception error) {
                  // An IOException is reported with the connection-not-found code and no stack
                  // trace. Any other exception prints a stack trace and is reported as
                  // CLIENT_ERROR_UNEXPECTED.
                  if(error instanceof IOException) {
                     Hashtable errorEvent;
                     (errorEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(11, -18, 48));
                     errorEvent.put(this.decode(24, -17, 5), "CLIENT_ERROR_CONNECTION_NOT_FOUND");
                     errorEvent.put(this.decode(11, -14, 16), error);
                     dispatcher.post(errorEvent);
                     return;
                  }

                  error.printStackTrace();
                  Hashtable errorEvent;
                  (errorEvent = new Hashtable()).put(this.decode(-23, -20, 46), this.decode(11, -18, 48));
                  errorEvent.put(this.decode(24, -17, 5), "CLIENT_ERROR_UNEXPECTED");
                  errorEvent.put(this.decode(11, -14, 16), error);
                  dispatcher.post(errorEvent);
               }
            }

            // Rebuilds a string from the table: each character is the previous one plus a delta.
            private static String decode(int value, int length, int index) {
               // Output length is length plus 23 and the first byte is value plus 90. Each next
               // byte is the previous byte plus table[index] minus 3, so a length argument of -20
               // yields 3 characters built from two table entries.
               length += 23;
               value += 90;
               int pos = 0;
               byte[] table = enc;
               byte[] out = new byte[length];
               int previous = 0;
               int step = 0;
               boolean emit;
               if(table == null) {
                  previous = length;
                  step = index;
                  emit = false;
               } else {
                  emit = true;
               }

               while(true) {
                  if(emit) {
                     out[pos] = (byte)value;
                     if(++pos >= length) {
                        return new String(out, 0);
                     }

                     previous = value;
                     step = table[index];
                     emit = false;
                     continue;
                  }

                  index++;
                  value = previous + step - 3;
                  emit = true;
               }
            }
         })).start();
      } catch (Exception error) {
         // Reached only if building or starting the thread throws. The error event goes to
         // postImmediately rather than post.
         error.printStackTrace();
         Hashtable errorEvent;
         (errorEvent = new Hashtable()).put(this.decode(57, -11, -23), this.decode(88, -9, 11));
         errorEvent.put(this.decode(20, -8, 24), "CLIENT_ERROR_UNEXPECTED");
         errorEvent.put(this.decode(38, -5, 11), error);
         this.dispatcher.postImmediately(errorEvent);
      }

   }

   /**
    * Posts the master key bytes under decode(59, -7, 22), which readResponse stores in masterKey
    * by reference. The caller's array is therefore the one the crypto thread later passes to
    * fillRandom. When data is null the key is left out and masterKey keeps its former value.
    */
   public final void notifyBytes(byte[] data) {
      Hashtable event;
      (event = new Hashtable()).put(decode(57, -11, -23), decode(69, -11, -10));
      if(data != null) {
         event.put(decode(59, -7, 22), data);
      }

      this.dispatcher.post(event);
   }

   /**
    * The second worker builds encrypted payloads from masterKey and serverResponse and sends them.
    * On success it persists the wrapped key, the optional private key, the token and the config.
    * Like the fetch thread, it reports only through posted events.
    */
   private void startCryptoThread() {
      try {
         (call = new Thread(new Runnable() {
            private static final byte[] enc = new byte[]{-10, 17, 5, -6, 11, 5, 20, -10, -1, 21, -1, 2, 5, 20, -8, 16, -18, 22, -12, -16, 22, 17, 5, -6, 11, 22, -18, 5, 14, 7, -8, 9, 2, -11, 16, 7, -14, 16, 16, -23, 16, 3, 0, 6, 16, -7, -4, -6, 22, -5, -8, 1, 20, -12, 2, 13, -6, 16, 3, 0, 6, -10, 18, 1, 10};

            public void run() {
               try {
                  // A 32-byte random key links the stored wrapped key, the encrypted payload and
                  // the keyHash sent to the server.
                  byte[] randomKey = LicenseManager.getCryptoProvider().randomBytes(32);
                  byte[] keyHash = LicenseManager.getCryptoProvider().hashData(randomKey);
                  byte[] deviceId = LicenseManager.getCryptoProvider().getDeviceId().getBytes();
                  byte[] master = masterKey;
                  byte[] accountBytes = serverResponse.getAccountId().getBytes();
                  byte[] payload = LicenseManager.getCryptoProvider().encryptPayload(master, deviceId, randomKey, accountBytes, cryptoConfig.digestAlgorithm);
                  byte[] paddedPayload = DecryptionHelper.encryptPadded(payload, serverResponse.getServerKey());
                  // wrappedKey is saved and signed before the network call, so it is written even
                  // when the send later fails.
                  byte[] wrappedKey = LicenseManager.getCryptoProvider().encryptBlock(randomKey, serverResponse.getWrappingKey(), false);
                  ByteStore.INSTANCE.setBytes(wrappedKey, serverResponse.getAccountId(), serverResponse.getStoreSuffix());
                  signStoredData();
                  byte[] transportPayload;
                  // With no transport key, the payload is sent as a copy. Wiping payload below
                  // therefore leaves transportPayload intact.
                  if(serverResponse.getTransportKey() == null) {
                     transportPayload = new byte[payload.length];
                     System.arraycopy(payload, 0, transportPayload, 0, payload.length);
                  } else {
                     transportPayload = LicenseManager.getCryptoProvider().encryptBlock(payload, serverResponse.getTransportKey(), true);
                  }

                  // The master key and the plain payload are passed to fillRandom right after use,
                  // before the request is sent.
                  DecryptionHelper.fillRandom(masterKey);
                  DecryptionHelper.fillRandom(payload);
                  KeyPair pair = null;
                  byte[] signature = null;
                  byte[] publicKey = null;
                  // A key pair of keySize bits is generated only when the config asks for
                  // verify-on-load. Its public key, and a signature over the comment and alias, go
                  // with the request.
                  if(cryptoConfig.verifyOnLoad) {
                     pair = LicenseManager.getCryptoProvider().generateKeyPair(keySize);
                     signature = LicenseManager.getCryptoProvider().signWithKeyPair(pair, serverResponse.getComment(), serverResponse.getAlias2());
                     publicKey = pair.getPublic().getEncoded();
                  }

                  Attributes response;
                  try {
                     // The finally block passes all four outgoing buffers to fillRandom whether
                     // the send returns or throws.
                     response = serviceClient.sendSecureData(serverResponse.getActivationToken(), pushSessionId, serverUrl, transportPayload, paddedPayload, publicKey, signature, keyHash);
                  } finally {
                     DecryptionHelper.fillRandom(transportPayload);
                     DecryptionHelper.fillRandom(paddedPayload);
                     DecryptionHelper.fillRandom(randomKey);
                     DecryptionHelper.fillRandom(wrappedKey);
                  }

                  // A failure or timeout in state 518 sets state 521. Any reply that arrives after
                  // that is dropped without being persisted.
                  if(dispatcher.state == 521) {
                     return;
                  }

                  // Size 4 hands the reply to a TokenResult at once and posts an event without
                  // storing anything.
                  if(response.getSize() == 4) {
                     channel.submit(new Command[]{new TokenResult(SessionHandler.this, (AttributeResult)response, decode(5, -24, -20))});
                     Hashtable resultEvent;
                     (resultEvent = new Hashtable()).put(decode(55, -22, -20), decode(61, 25, -18));
                     dispatcher.post(resultEvent);
                     return;
                  }

                  // Sizes 3 and 1 post errors the way the fetch thread does, with size 1 using a
                  // fixed code.
                  if(response.getSize() == 3) {
                     Hashtable errorEvent;
                     (errorEvent = new Hashtable()).put(decode(55, -22, -20), decode(57, 12, -18));
                     errorEvent.put(decode(7, 25, -17), response.getKeyword());
                     errorEvent.put(decode(25, 12, -14), response.getError());
                     errorEvent.put(decode(0, 25, -17), response);
                     dispatcher.post(errorEvent);
                     return;
                  }

                  if(response.getSize() == 1) {
                     Hashtable errorEvent;
                     (errorEvent = new Hashtable()).put(decode(55, -22, -20), decode(57, 12, -18));
                     errorEvent.put(decode(7, 25, -17), decode(33, -6, 0));
                     errorEvent.put(decode(25, 12, -14), response.getError());
                     errorEvent.put(decode(0, 25, -17), response);
                     dispatcher.post(errorEvent);
                     return;
                  }

                  // The returned blob is decrypted only if both a blob and a transport key exist.
                  if(response.getBlob() != null && serverResponse.getTransportKey() != null) {
                     response.setBlob(LicenseManager.getCryptoProvider().decryptBlock(response.getBlob(), serverResponse.getTransportKey(), true));
                  }

                  if(cryptoConfig.verifyOnLoad) {
                     // pair is non-null here because it was built under the same verifyOnLoad
                     // test.
                     byte[] encodedKey = pair.getPrivate().getEncoded();
                     String keyAlgorithm = algorithm;
                     String keyAccountId = accountId;
                     String keyStoreSuffix = storeSuffix;
                     try {
                        byte[] salt = LicenseManager.getCryptoProvider().randomBytes(16);
                        byte[] iv = LicenseManager.getCryptoProvider().randomBytes(16);
                        byte[] encryptedKey = LicenseManager.getCryptoProvider().encryptWithSecret(keyAlgorithm, encodedKey, salt, iv);
                        // Stored record: salt, then iv, then the encrypted private key.
                        byte[] header = new byte[salt.length + iv.length];
                        System.arraycopy(salt, 0, header, 0, salt.length);
                        System.arraycopy(iv, 0, header, salt.length, iv.length);
                        // Worked case: a 1200-byte encrypted key gives a 1232-byte record, with
                        // the salt at offset 0, the iv at 16 and the key from 32.
                        byte[] record = new byte[header.length + encryptedKey.length];
                        System.arraycopy(header, 0, record, 0, header.length);
                        System.arraycopy(encryptedKey, 0, record, header.length, encryptedKey.length);
                        // The entry name joins accountId and storeSuffix with no separator, so
                        // accountId u1 with suffix x is stored as u1x.
                        PrivateKeyStore.INSTANCE.storage.storeBytes(keyAccountId + keyStoreSuffix, record, LicenseManager.CallbackWrapper.secretStoreId);
                     } catch (CryptoException cryptoError) {
                        // The converted exception leaves through the catch clauses below, so a
                        // key-storage failure is reported as an error event.
                        throw new StorageException(cryptoError.getMessage());
                     }
                  }

                  // Persistence order is the token string, then the flag set to true, then the
                  // config with its XML kept in source. signStoredData follows each store write.
                  StringStore.INSTANCE.setString(serverResponse.getActivationToken(), accountId, storeSuffix);
                  signStoredData();
                  BooleanStore.INSTANCE.setFlag(true, accountId, storeSuffix);
                  cryptoConfig.source = cryptoConfig.toXml();
                  ConfigStore.instance.save(cryptoConfig, serverResponse.getAccountId(), serverResponse.getStoreSuffix());
                  signStoredData();
                  // After persistence the server keys are cleared, and serverResponse, masterKey
                  // and pushSessionId are nulled before the result is reported.
                  DecryptionHelper.clear(serverResponse.getServerKey());
                  DecryptionHelper.clear(serverResponse.getSessionKey());
                  DecryptionHelper.clear(serverResponse.getMacKey());
                  DecryptionHelper.clear(serverResponse.getWrappingKey());
                  DecryptionHelper.clear(serverResponse.getTransportKey());
                  serverResponse = null;
                  masterKey = null;
                  pushSessionId = null;
                  System.gc();
                  // The TokenResult and the success event are sent only after every store write
                  // above has returned without throwing.
                  channel.submit(new Command[]{new TokenResult(SessionHandler.this, (AttributeResult)response, decode(5, -24, -20))});
                  Hashtable successEvent;
                  (successEvent = new Hashtable()).put(decode(55, -22, -20), decode(12, 8, -9));
                  successEvent.put(decode(0, 25, -17), "success");
                  dispatcher.post(successEvent);
                  return;
               } catch (CodedException codedError) {
                  Hashtable errorEvent;
                  (errorEvent = new Hashtable()).put(decode(55, -22, -20), decode(57, 12, -18));
                  // Code 5 ends the thread silently, as in the fetch thread.
                  switch(codedError.code) {
                  case 5:
                     return;
                  default:
                     errorEvent.put(decode(7, 25, -17), errorCodeName(codedError.code));
                     errorEvent.put(decode(25, 12, -14), codedError);
                     dispatcher.post(errorEvent);
                  }
               } catch (Exception error) {
                  error.printStackTrace();
                  Hashtable errorEvent;
                  (errorEvent = new Hashtable()).put(decode(55, -22, -20), decode(57, 12, -18));
                  errorEvent.put(decode(7, 25, -17), "CLIENT_ERROR_UNEXPECTED");
                  errorEvent.put(decode(25, 12, -14), error);
                  dispatcher.post(errorEvent);
                  return;
               }
            }

            // Rebuilds a string from the table: each character is the previous one plus a delta.
            private static String decode(int index, int value, int length) {
               // Output length is length plus 23 and the first byte is value plus 89. Each next
               // byte is the previous byte plus table[index] minus 3.
               byte[] table = enc;
               value += 89;
               int pos = 0;
               length += 23;
               byte[] out = new byte[length];
               int previous = 0;
               int step = 0;
               boolean emit;
               if(table == null) {
                  previous = length;
                  step = index;
                  emit = false;
               } else {
                  emit = true;
               }

               while(true) {
                  if(emit) {
                     out[pos] = (byte)value;
                     if(++pos >= length) {
                        return new String(out, 0);
                     }

                     previous = value;
                     step = table[index];
                     emit = false;
                     continue;
                  }

                  index++;
                  value = previous + step - 3;
                  emit = true;
               }
            }
         })).start();
      } catch (Exception error) {
         error.printStackTrace();
         Hashtable errorEvent;
         (errorEvent = new Hashtable()).put(this.decode(57, -11, -23), this.decode(88, -9, 11));
         errorEvent.put(this.decode(20, -8, 24), "CLIENT_ERROR_UNEXPECTED");
         errorEvent.put(this.decode(38, -5, 11), error);
         this.dispatcher.postImmediately(errorEvent);
      }

   }

   /**
    * Posts the message event. The text goes under decode(110, 0, -7), which readResponse copies
    * into pushSessionId, and purpose is set to ResponseCode.ZERO.
    */
   public final void setMessage(String message) {
      Hashtable event;
      (event = new Hashtable()).put(decode(110, 0, -7), message);
      event.put(decode(57, -11, -23), decode(7, -10, -10));
      event.put(decode(51, -7, 22), ResponseCode.ZERO);
      this.dispatcher.post(event);
   }

   /**
    * Called by each branch that starts or advances work. It overwrites shared fields without
    * clearing them; state 1 is the only place that nulls four of them first.
    */
   protected final void readResponse(Hashtable event) {
      // Each value is copied only when the event carries it, so an event keeps what earlier ones set.
      if(event.get(decode(51, -7, 22)) != null) {
         purpose = (ResponseCode)event.get(decode(51, -7, 22));
      }

      if(event.get(decode(105, -8, -7)) != null) {
         accountId = (String)event.get(decode(105, -8, -7));
      }

      if(event.get(decode(10, -9, 7)) != null) {
         storeSuffix = (String)event.get(decode(10, -9, 7));
      }

      if(event.get(decode(94, -11, 7)) != null) {
         serverUrl = (String)event.get(decode(94, -11, 7));
      }

      if(event.get(decode(92, -11, 7)) != null) {
         activationCode = (String)event.get(decode(92, -11, 7));
      }

      if(event.get(decode(110, 0, -7)) != null) {
         pushSessionId = (String)event.get(decode(110, 0, -7));
      }

      if(event.get(decode(59, -7, 22)) != null) {
         masterKey = (byte[])event.get(decode(59, -7, 22));
      }
   }

   /**
    * Builds an event with the timeout selector that states 514 and 518 handle.
    */
   protected final Hashtable timeoutEvent() {
      Hashtable event;
      (event = new Hashtable()).put(decode(57, -11, -23), decode(65, -9, 26));
      return event;
   }

   /**
    * Builds the reset event. States 515 to 517 and 519 to 521 reset on it, as does handleFallback
    * outside a session.
    */
   protected final Hashtable resetEvent() {
      Hashtable event;
      (event = new Hashtable()).put(decode(57, -11, -23), decode(96, -10, 11));
      return event;
   }

   /**
    * Affects any session whose crypto thread has not yet generated its key pair, because that
    * thread reads the field directly.
    */
   public final void setKeySize(int keySize) {
      this.keySize = keySize;
   }

   public final void setSigningEnabled(boolean signingEnabled) {
      this.signingEnabled = signingEnabled;
   }

   /**
    * Delta table read by the outer decode. The start index chooses which slice is used.
    */
   private static final byte[] stringTable = new byte[]{-13, 14, 2, -9, 8, 2, 17, -15, 2, 17, 15, 0, -39, 27, 2, 17, -43, 37, -5, 11, -13, -4, 18, -4, -1, 2, 17, -11, 13, -21, 19, -15, -19, 19, 14, 2, -9, 8, 19, -21, 2, 11, 4, -11, 6, -1, -2, 13, -11, 2, 7, 5, -3, -2, -1, 4, -14, 10, -9, -7, 5, -43, 44, -11, 1, -11, 4, -8, 13, -7, 5, 1, -4, 2, 17, -11, 13, -21, 19, -15, -14, 13, 4, -17, 13, -29, 29, -6, 13, 0, -3, 3, 2, 9, 2, 3, 19, -15, 11, -11, -7, -20, 5, 3, 1, -3, -13, 12, -11, 1, 18, -2, 18, -3, -9, 11, 5, -42, 19, 8, -5, -2, 17, -13, 15, -2, 7, 2, 17, 11, -28, 12, -11, 1};

   // Rebuilds a string from the table: each character is the previous one plus a delta.
   private static String decode(int index, int length, int value) {
      // Output length is length plus 14 and the first byte is value plus 90. Each later byte adds
      // table[index] with no offset, with index rising by one. The selector key decode(57, -11,
      // -23) thus has 3 characters built from two deltas.
      byte[] table = stringTable;
      length += 14;
      int pos = 0;
      value += 90;
      byte[] out = new byte[length];
      int previous = 0;
      int step = 0;
      boolean emit;
      if(table == null) {
         previous = length;
         step = index;
         emit = false;
      } else {
         emit = true;
      }

      // The loop alternates between writing a byte and loading the next delta, then advancing
      // index and computing the next value. It ends when pos reaches length, so a computed length
      // of 0 throws on the first write.
      while(true) {
         if(emit) {
            out[pos] = (byte)value;
            if(++pos >= length) {
               return new String(out, 0);
            }

            previous = value;
            step = table[index];
            emit = false;
            continue;
         }

         index++;
         value = previous + step;
         emit = true;
      }
   }
}
