/*
 * Drives two things: each instance steps a frame animation from a FrameSet sheet by elapsed time
 * and draws its current frame, while the static side is a sound system built on the Mobile Media
 * API. Sound requests such as playEffect and stopSound are not run by the caller; they are written
 * into a per-channel ring buffer of commands. A background thread started by init drains that
 * buffer every 40 ms through processQueue, which drives the Player objects and tracks each
 * channel's state. init must run before any static sound call, since it allocates every array
 * those calls index, and sound data is held per id for 38 ids.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Marker implements Runnable {
    /**
     * Top-left draw position handed to drawFrame by render.
     */
    int posX; int posY;
    /**
     * Transform code passed to drawFrame; it is set through setState, which swaps some values.
     */
    private int flip;
    FrameSet source;
    /**
     * mediaId is the animation index in source, negative meaning none, and segmentIndex is the
     * current frame within it.
     */
    int mediaId; int segmentIndex;
    /**
     * Milliseconds accumulated toward the current frame's duration; any excess carries into the
     * next frame.
     */
    private int elapsedTime;    
    /**
     * Extra passes left after the current one; 0 stops at the last frame, and a negative value
     * repeats forever because update only decrements positive values.
     */
    private int repeatsLeft;
    private boolean stopped;
    private int secondaryId;
    int pendingId;
    
    /**
     * Milliseconds per duration unit reported by getFrameDuration.
     */
    private static int tickMs = 40;
    
    private int palette;
    public static int noValue = -1;  
    private static final int maxChannels = 1;
    static int volume;
    private static int playerCount;
    private static boolean enabled;
    
    /**
     * Raw sound bytes and their type codes, indexed by sound id, for sounds that have no Player
     * yet.
     */
    private static byte[][] pendingData;
    private static int[] pendingTypes;
    private static boolean initialized = false;
    /**
     * activePlayers holds the Player currently bound to each channel; loadedPlayers holds
     * preloaded Players per sound id, which stopPlayer keeps open for reuse.
     */
    private static Player[] activePlayers;
    private static Player[] loadedPlayers;
    
    private static int[] activeSound;   // sound id held by each channel's active player
    private static int[] activePriority; 
    
    /**
     * Per-channel state: 0 no player, 1 realized and prefetched, 2 started, 3 paused by command 5.
     */
    private static int[] playerStates;
    
    
    private static int[] activeDuration;
    private static int[] activeLoopCounts;
    
    private static Thread worker;
    
    private static Marker instance;
    
    /**
     * Ring buffers of 7 commands per channel, 5 ints each: kind, sound id, priority, a value later
     * stored as the active duration, and loop count; queueHead and queueCount locate the live
     * entries.
     */
    private static int[] commandQueue;
    
    private static int[] queueHead;
    private static int[] queueCount;
    
    /**
     * Set while processQueue runs, so a second concurrent call returns at once.
     */
    private static boolean dispatching;
    
    /**
     * Scratch record filled by dequeueCommand; index 5 holds the queue count from before the
     * dequeue.
     */
    private static int[] pendingCommand;
    
    Marker() {
        posX = posY = 0;
        mediaId = noValue;
        segmentIndex = 0;
        source = null;
        flip = 0;
        elapsedTime = 0;
        repeatsLeft = 1;
        palette = -1;
        stopped = true;
        pendingId = -1;
        secondaryId = -1;
    }
    
    final void setSource(FrameSet src) {
        source = src;
        startAnimation(noValue, -1);
    }
    
    /**
     * Restarts from frame 0 only when stopped or when the id changes, so calling it every tick
     * with the same id keeps the animation running. reps counts total passes: 3 gives repeatsLeft
     * 2, so three plays; 1 gives 0, so one play; 0 or -1 gives a negative value that loops
     * forever.
     */
    final void startAnimation(int id, int reps) {
        if (stopped || id != mediaId) {
            mediaId = id;
            seekSegment(0);
            repeatsLeft = reps - 1;
            stopped = false;
        }
    }
    
    /**
     * Stores the frame and resets the frame timer. Frames past the count are wrapped by
     * subtracting the count: count 4 and frame 9 give 5, then 1. With no animation it returns -1
     * and changes nothing.
     */
    final int seekSegment(int frame) {
        if (mediaId < 0) return -1;
        
        int segCount = (mediaId >= 0) ? source.getFrameCount(mediaId) : -1;
        while (frame > segCount) {
            frame -= segCount;
        }
        segmentIndex = frame;
        elapsedTime = 0;
        return frame;
    }
    
    /**
     * Per-frame value from the sheet for the current frame, or -1 when there is no sheet or no
     * animation.
     */
    final int getCurrentValue() {
        return (source == null || mediaId == noValue) ? -1 : source.getFrameValue(mediaId, segmentIndex);
    }
    
    /**
     * Maps a state code 0-7 to a flip code: 0 and 3 pass through, while 1/2, 4/5 and 6/7 are
     * swapped. Other codes leave flip unchanged.
     */
    final void setState(int state) {
        switch (state) {
            case 0: 
                flip = 0;
                break;
            case 1: 
                flip = 2;
                break;
            case 2: 
                flip = 1;
                break;
            case 3: 
                flip = 3;
                break;
            case 4:  
                flip = 5;
                break;
            case 5:
                flip = 4;
                break;
            case 6: 
                flip = 7;
                break;
            case 7:
                flip = 6;
        }
    }
    
    /**
     * An animation with a negative repeatsLeft never reports finished, while having no animation
     * counts as finished.
     */
    final boolean isFinished() {
        if (mediaId < 0) 
            return true;
        if (repeatsLeft < 0) 
            return false;
        return stopped;
    }
    
    final void render() {
        if (mediaId < 0 || stopped) return;
        
        // Before drawing, the ids are passed on through ArrayUtil.effectParams: slot 11 receives both
        // ids, and slot 10 receives the secondary id alone.
        if (pendingId != -1) {
            int idx = 11;
            ArrayUtil.activateEffect(idx, false);
            ArrayUtil.effectParams[idx][1] = pendingId;
            if (secondaryId != -1) {
                ArrayUtil.effectParams[idx][2] = secondaryId;
            }
        } 
        else if (secondaryId != -1) {
            int idx = 10;
            ArrayUtil.activateEffect(idx, false);
            ArrayUtil.effectParams[idx][1] = secondaryId;
        }
        
        if (palette != -1) {
            // The palette is switched only for this draw and then restored, so other users of the
            // same sheet keep their palette.
            int saved = source.currentPalette;
            source.setFrame(palette);
            source.drawFrame(ArrayUtil.graphics, mediaId, segmentIndex, posX, posY, flip, 0, 0);
            source.setFrame(saved);
        } else {
            source.drawFrame(ArrayUtil.graphics, mediaId, segmentIndex, posX, posY, flip, 0, 0);
        }
        
        // Clears these stateFlags bits after every draw.
        ArrayUtil.stateFlags &= ~0x1de0;
    }
    
    /**
     * Advances at most one frame per call. The elapsed check happens before dt is added, so the
     * time of this call counts only at the next one. Example: a frame of 3 units lasts 120 ms;
     * with elapsedTime at 130 the frame advances and 10 ms carry over. A zero duration freezes the
     * animation.
     */
    final void update(int dt) {
        if (stopped || mediaId < 0) return;
        
        int duration = (mediaId < 0) ? 0 : tickMs * source.getFrameDuration(mediaId, segmentIndex);
        if (duration == 0) return;


        if (elapsedTime >= duration) {
            elapsedTime -= duration;
            // At the last frame, a repeatsLeft of 0 stops on that frame; otherwise the sequence
            // restarts at frame 0.
            if (segmentIndex < source.getFrameCount(mediaId) - 1) {
                segmentIndex++;
            } 
            else if (repeatsLeft == 0) {
                stopped = true;
            } 
            else {
                if (repeatsLeft > 0) repeatsLeft--;
                segmentIndex = 0;
            }
        }
        
        elapsedTime += dt;
    }
    
    
    
    /**
     * Appends a command to a channel's ring buffer. Example: head 5 and count 3 give tail 1, and
     * the scan visits slots 0, 6 and 5, from newest to oldest. Older entries of the same kind are
     * zeroed so the dispatcher skips them, but for kinds 1 and 3 only when their priority value is
     * at least the new one. Zeroed entries still count toward queueCount, and a full queue of 7
     * drops its oldest entry. Does nothing while sound is disabled.
     */
    private static synchronized void enqueueCommand(int playerIndex, int cmd, int soundId, int priority, int unused, int loops) {
        if (!enabled) return;
        
        if (queueCount[playerIndex] == 7) {
            queueHead[playerIndex] = (queueHead[playerIndex] + 1) % 7;
            queueCount[playerIndex]--;
        }
        int head = queueHead[playerIndex];
        int count = queueCount[playerIndex];
        int tail = (head + count) % 7;
        
        // clear queued commands of the same kind that the new one supersedes
        for (int i = 0; i < count; i++) {
            int slot = ((tail - i - 1) % 7 + 7) % 7;
            int offset = playerIndex*7*5 + slot*5;
            if (commandQueue[offset] == cmd
                    && (cmd != 3 && cmd != 1 || commandQueue[offset + 2] >= priority)) {
                commandQueue[offset] = 0;
            }
        }
        
        // append new command to end of queue
        int offset = playerIndex*7*5 + tail*5;
        commandQueue[offset] = cmd;
        commandQueue[offset+1] = soundId;
        commandQueue[offset+2] = priority;
        commandQueue[offset+3] = unused;
        commandQueue[offset+4] = loops;
        queueCount[playerIndex]++;
    }
    
    private static void scheduleCommand(int channel, int type, int id, int priority, int duration, int loop) {
        enqueueCommand(channel, type, id, priority, duration, loop);
    }
    

    /**
     * Copies the oldest command into outCmd[0..4] and advances the head; outCmd[5] gets the count
     * from before removal, so 0 tells the caller that nothing was copied.
     */
    private static synchronized void dequeueCommand(int playerIndex, int[] outCmd) {
        outCmd[5] = queueCount[playerIndex];
        if (queueCount[playerIndex] > 0) {
            int offset = playerIndex*7*5 + queueHead[playerIndex]*5;
            System.arraycopy(commandQueue, offset, outCmd, 0, 5);
            queueHead[playerIndex] = (queueHead[playerIndex] + 1) % 7;
            queueCount[playerIndex]--;
        }
    }
    
    /**
     * Allocates all per-channel and per-sound arrays, enables sound and starts the worker thread
     * that runs processQueue.
     */
    static void init(int maxConcurrent) {
        activePlayers = new Player[maxChannels];
        loadedPlayers = new Player[38];
        activeSound = new int[maxChannels];
        activePriority = new int[maxChannels];
        playerStates = new int[maxChannels];
        activeDuration = new int[maxChannels];
        activeLoopCounts = new int[maxChannels];
        
        commandQueue = new int[maxChannels*7*5];
        queueHead = new int[maxChannels];
        queueCount = new int[maxChannels];
        pendingCommand = new int[6];
        
        for (int i=0; i<maxChannels; i++) {
            activeSound[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        
        playerCount = 38;
        pendingData = new byte[38][];
        pendingTypes = new int[playerCount];
        volume = 100;
        enabled = true;
        
        instance = new Marker();
        worker = new Thread(instance);
        worker.start();
    }
    
    /**
     * Reads resource soundId from the named archive; ArrayUtil.resourceType is read right after
     * readResource, so the type matches these bytes. Because doPreload is always true, a Player is
     * created at once and the raw bytes are dropped. soundId must be below 38.
     */
    static void loadSound(String archive, int soundId, boolean preload) throws IOException, MediaException {
        if (!enabled || soundId < 0) return; 
        
        ArrayUtil.openArchive(archive);
        
        byte[] soundData = ArrayUtil.readResource(soundId);
        int soundType = ArrayUtil.resourceType;
        boolean doPreload = true;
        
        if (enabled) {
            if (soundData == null) return;
            
            int id = soundId, type = soundType;
            byte[] data = soundData;
            
            if (data != null && data.length > 0) {
                pendingData[id] = data;
                pendingTypes[id] = type;
                if (doPreload) {
                    loadedPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(pendingData[id]), ArrayUtil.getContentType(pendingTypes[id]));
                    pendingData[id] = null;
                }
            }
        }
    }
    
    /**
     * True when the id has either raw bytes or a created Player; ids past the end of the arrays
     * report false.
     */
    static boolean isLoaded(int soundId) {
        return (pendingData != null && soundId < pendingData.length &&  pendingData[soundId] != null) 
        || (loadedPlayers != null && soundId < loadedPlayers.length && loadedPlayers[soundId] != null);
    }
    
    /**
     * Closes the sound's preloaded Player and drops the reference from any channel that holds it,
     * setting that channel to state 0 so the dispatcher will not touch a closed player.
     */
    static void releaseSound(int soundId) {
        if (!enabled || soundId < 0) return;
        
        pendingData[soundId] = null;
        if (loadedPlayers != null && loadedPlayers[soundId] != null) {
            loadedPlayers[soundId].close();
        }
        loadedPlayers[soundId] = null;
        
        for (int i = 0; i < maxChannels; i++) {
            if (soundId == getActiveSound(i)) {
                playerStates[i] = 0;
                activePlayers[i] = null; 
            }
        }
        System.gc();
    }
    
    /**
     * Queues a kind 3 command that carries the priority in the priority field, 100 in the next
     * field and a loop count of 1, so the sound plays once.
     */
    static void playEffect(int channel, int soundId, int reserved1, int reserved2, int priority) {
        if (soundId < 0) return;
        
        scheduleCommand(channel, 3, soundId, priority, 100, 1);
    }
    
    /**
     * Queues kind 4, which stops the channel's player but leaves it prepared.
     */
    final static void stopSound(int channel) {
        scheduleCommand(channel, 4, -1, -1, -1, -1);
    }
    
    /**
     * Binds soundId to the channel and leaves it realized and prefetched, in state 1. It runs only
     * on the worker thread.
     */
    private static void startPlayer(int tracker, int soundId, int priority) throws IOException, MediaException {
        // A playing sound is only replaced by a request of at least its priority
        if (playerStates[tracker] == 2 && activePriority[tracker] < priority) {
            // Example: with a sound playing at priority 2, a request with priority 5 returns here,
            // while a request with priority 1 or 2 continues.
            return;
        }
        if (activeSound[tracker] == soundId && playerStates[tracker] != 0) {
            return;  // Already selected/playing this sound
        }

        // Release the current player
        int oldSound = activeSound[tracker];
        // stopPlayer resets the state to 0 and activeSound to -1, so an early return below leaves
        // the channel empty.
        stopPlayer(tracker);

        // Load/create (from pendingData/loaded bank)
        activePlayers[tracker] = loadedPlayers[soundId];
        // Falls back to creating a Player from raw bytes; with neither a Player nor bytes, the
        // channel stays empty.
        if (activePlayers[tracker] == null) {
            if (pendingData[soundId] == null) return;
            activePlayers[tracker] = Manager.createPlayer(
                new ByteArrayInputStream(pendingData[soundId]), 
                ArrayUtil.getContentType(pendingTypes[soundId])
            );
        }
        if (activePlayers[tracker] == null) return;

        // Realize and prefetch for playback
        activePlayers[tracker].realize();
        activePlayers[tracker].prefetch();
        playerStates[tracker] = 1;
        activeSound[tracker] = soundId;

        // Stop the previously selected sound's preloaded player if it is still running
        if (oldSound >= 0 && oldSound < playerCount) {
            int oldState = !enabled ? -1
                    : (oldSound >= 0 && oldSound < playerCount && loadedPlayers != null && loadedPlayers[oldSound] != null)
                            ? loadedPlayers[oldSound].getState() : -1;
            if (oldState == Player.STARTED) {
                loadedPlayers[oldSound].stop();
            }
        }
    }
    
    static void setGlobalVolume(int vol) {
        if (!enabled) return;
        volume = vol;
    }
    
    static void resume() {
        if (worker != null && !worker.isAlive()) {
            worker.start();
        }
    }
    
    
    /**
     * Drains every queued command for each channel in order. An exception from one command is
     * caught so the rest still run. The dequeueCommand after each command refreshes
     * pendingCommand[5], which ends the loop once the queue is empty.
     */
    private static void processQueue() {
        if (!enabled || dispatching) return;
        
        
        dispatching = true;
        for (int i = 0; i < maxChannels; i++) {
            dequeueCommand(i, pendingCommand); 
            
            if (pendingCommand[5] <= 0) continue;
            
            // a player that finished on its own goes back to the prepared state
            if (playerStates[i] == 2) {
                boolean active = false;
                try {
                    active = isPlaying(i);
                } catch (Exception e) {
                    
                }
                if (!active) {
                    playerStates[i] = 1;
                }
            }
            
            while (pendingCommand[5] > 0) {
                try {
                    switch(pendingCommand[0]) {
                        case 1:
                            startPlayer(i, pendingCommand[1], pendingCommand[2]);
                        break;
                        case 2: {
                            stopPlayer(i);
                            break;
                        }
                        case 3: { 
                            // prepare and start playback
                            int priority = pendingCommand[2];
                            int soundId = pendingCommand[1];
                            int loops = pendingCommand[4];
                            int vol = pendingCommand[3];
                            int requestedPriority = priority;
                            int requestedSound = soundId;
                            int channel = i;
                            if (ArrayUtil.soundMuted) 
                                break;  // sound is globally muted
                                
                            startPlayer(channel, requestedSound, requestedPriority);
                            if (!ArrayUtil.soundMuted) {
                                int defaultLoop = loops;

                                if (playerStates[channel] == 1 && activePlayers[channel] != null) {
                                    // Player.setLoopCount takes -1 for endless looping and rejects
                                    // 0, so a queued 0 is mapped to -1.
                                    if (defaultLoop == 0) {  // 0 means loop forever
                                        defaultLoop = -1;
                                    }
                                    activePlayers[channel].setLoopCount(defaultLoop);
                                    // Rewinds, so a reused preloaded player starts from the
                                    // beginning.
                                    activePlayers[channel].setMediaTime(0L);
                                    activePlayers[channel].start();
                                    playerStates[channel] = 2;
                              
                                    // Recorded only after a successful start; when startPlayer
                                    // declines, the channel keeps the previous sound's data.
                                    activeDuration[channel] = vol;
                                    activeLoopCounts[channel] = loops;
                                    activePriority[channel] = requestedPriority;
                                    activeSound[channel] = requestedSound;
                                }
                            }
                            break;
                        }
                        case 4: {
                            int channel = i;
                            if (activePlayers[channel] != null) {
                                activePlayers[channel].stop();
                                playerStates[channel] = 1;
                            }
                            break;
                        }
                        case 5: {
                            int channel = i;
                            // Pause: only a started player stops, and state 3 marks it for command
                            // 6 to resume.
                            if (playerStates[channel] == 2 && activePlayers[channel] != null) {
                                activePlayers[channel].stop();
                                playerStates[channel] = 3;
                            }
                            break;
                        }
                        case 6:
                            // resume a paused sound
                            int channel = i;
                            if (playerStates[channel] == 3 && activePlayers[channel] != null) {
                                activePlayers[channel].start();
                                playerStates[channel] = 2;
                                
                            }
                    }
                } catch (Exception e) {}
                
                dequeueCommand(i, pendingCommand);
            }
        }
        
        dispatching = false;
        
    }
    

    /**
     * Polls the queue every 40 ms for as long as worker is set.
     */
    public final void run() {
        while (worker != null) {
            processQueue();
            try {
                Thread.sleep(40);
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * True only when the channel's player is in the STARTED state.
     */
    protected static boolean isPlaying(int tracker) {
        if (!enabled) return false;
        
        if (tracker < maxChannels && activePlayers[tracker] != null) {
            if (activePlayers[tracker].getState() != Player.STARTED) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Stop comes before deallocate. Preloaded players from loadedPlayers are deallocated but kept
     * open so they can be started again, while players created from raw bytes are closed.
     */
    private static void stopPlayer(int tracker) throws MediaException {
        if (!enabled) return; 
        
        if (activePlayers[tracker] != null) {
            activePlayers[tracker].stop();
            activePlayers[tracker].deallocate();
            int soundId;

            // preloaded players are kept open for reuse
            if ((soundId = activeSound[tracker]) < 0 || loadedPlayers[soundId] == null) {
                activePlayers[tracker].close();
            }
            activePlayers[tracker] = null;
            System.gc();
        }
        
        playerStates[tracker] = 0;
        activeSound[tracker] = -1; // no sound selected
    }
    
    /**
     * Returns -1 when sound is disabled or init has not run.
     */
    static int getActiveSound(int tracker) {
        if (!enabled) return -1;
        return (activeSound != null) ? activeSound[tracker] : -1;
        
    }
    
    static void reset() {}
}
