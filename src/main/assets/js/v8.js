/*
 * PandaSuite viewer core (plain ES5). It reads the project metadata that the SDK hands it
 * (getRawData(): what /assets/get_all served), tells the native side what the project is made of
 * (coreInitialized with its metrics), builds each world through transactions (createProxy,
 * addProxy, setProperty, addEventListener, load), and runs the actions the metadata attaches to
 * the events that the native views report.
 *
 * Metadata: a JSON array whose first element holds
 *   folders   [{_id, data: {width, height, bgColor, navigation}}]     the project (one folder)
 *   worlds    [{id, name, thumb, objects: [object...]}]               the pages, in order
 *   back, master {id, objects: [object...]}                           worlds under and over the pages
 *   modules   [{id, resources: [{data, metadata}...]}]                what each module downloads
 * An object is {id, type, stype, properties: {key: value}, events: {key: [action...]},
 * children: [object...], ...data the native view reads}; an object without a transform (a listener,
 * a sensor, a sound) has no place on screen and is not added to a parent. Transforms are in project points; the
 * core scales them to the screen. An action is {action: goToWorld|openUrl|setProperty|callMethod|
 * animate|changeLanguage, ...}; an animate action may carry "then", the actions run once it ended.
 */
(function (window) {
    var host = null, dataHost = null, popeyeHost = null, folderId = null;
    var screenWidth = 0, screenHeight = 0;
    var project = null, scale = 1, language = null;
    var objects = {};      // id -> object definition
    var worlds = {};       // id -> world definition
    var transactionId = 0;
    var pendingAnimations = {};   // animation uid -> actions to run once it ended
    // the detectors (fixed ids that PSCManager knows) whose readings each stype takes
    var detectorsOf = {motionsensor: ['motionDetector'], compasssensor: ['motionDetector'], locationsensor: ['locationDetector'],
        blowsensor: ['blowDetector'], shakesensor: ['accelerometerDetector'], beaconsensor: ['beaconDetector'],
        blesensor: ['bleDetector'], camera: ['cameraDetector'], html: ['networkDetector']};
    var delegates = {};    // detector id -> {object id: true}
    var schemas = {};      // data provider id -> its latest schema
    var holders = {popup: true, popupss: true, flexbox: true, list: true, collection: true, scrollable: true};

    function keys(map) {
        var result = [];
        for (var key in map) {
            if (map.hasOwnProperty(key)) {
                result.push(key);
            }
        }
        return result;
    }

    function scaled(value) {
        var result = {}, key;
        for (key in value) {
            if (value.hasOwnProperty(key)) {
                result[key] = (typeof value[key] === 'number' && (key === 'x' || key === 'y' || key === 'width' || key === 'height')) ? Math.round(value[key] * scale) : value[key];
            }
        }
        return result;
    }

    /** Transforms and text sizes follow the project's scale on this screen. */
    function propertyValue(key, value) {
        if (key === 'transform') {
            return scaled(value);
        }
        if (key === 'source' && value && typeof value.html === 'string') {
            return {html: value.html.replace(/<span(?![^>]*\bscale=)/g, '<span scale="' + scale + '"')};
        }
        return value;
    }

    function send(calls) {
        if (calls.length > 0) {
            transactionId += 1;
            transaction(JSON.stringify(calls), 'tr' + transactionId);
        }
    }

    function call(functionName, args) {
        return {functionName: functionName, args: args};
    }

    function walk(list, parentId, visit) {
        var i;
        for (i = 0; list && i < list.length; i++) {
            visit(list[i], parentId, i);
            walk(list[i].children, list[i].id, visit);
        }
    }

    function objectData(object) {
        var data = {}, key;
        for (key in object) {
            if (object.hasOwnProperty(key) && key !== 'children' && key !== 'events') {
                data[key] = key === 'contentSize' ? scaledPoint(object[key]) : object[key];
            }
        }
        return data;
    }

    /** An [x, y] pair of project points (a scrollable's content size or a marker), on the screen. */
    function scaledPoint(point) {
        return [Math.round(point[0] * scale), Math.round(point[1] * scale)];
    }

    /** A scrollable's markers, snap markers and offset are points of its content, on the screen. */
    function scrollableValue(key, value) {
        var result = {}, name;
        if (key === 'defaultContentOffset') {
            return scaledPoint(value);
        }
        if (key !== 'markers' && key !== 'snapMarkers') {
            return propertyValue(key, value);
        }
        for (name in value) {
            if (value.hasOwnProperty(name)) {
                result[name] = key === 'markers' ? {data: scaledPoint(value[name].data)} : value[name].map(function (snap) {
                    return [snap[0], {data: scaledPoint(snap[1].data)}];
                });
            }
        }
        return result;
    }

    /**
     * Adds the objects of a created world to the delegates of their detectors, or removes those of a
     * cleared one; a detector runs while it has delegates. The detectors are created first, since
     * a sensor may look its detector up as it loads.
     */
    function detectorCalls(list, worldId, add) {
        var touched = {}, result = {created: [], updated: []}, id;
        walk(list, worldId, function (object) {
            var ids = (detectorsOf[object.stype] || []).slice(), i;
            if (object.stype === 'motionsensor' && object.properties && object.properties.isAccelerometer) {
                ids.push('accelerometerDetector');
            }
            for (i = 0; i < ids.length; i++) {
                delegates[ids[i]] = delegates[ids[i]] || {};
                if (add) {
                    delegates[ids[i]][object.id] = true;
                } else {
                    delete delegates[ids[i]][object.id];
                }
                touched[ids[i]] = true;
            }
        });
        for (id in touched) {
            if (touched.hasOwnProperty(id)) {
                result.created.push(call('createProxy', [id, {type: 'detector', stype: id}]));
                result.updated.push(call('setProperty', [id, 'delegates', delegates[id]]));
                result.updated.push(call('callMethod', [id, keys(delegates[id]).length > 0 ? 'startSensor' : 'stopSensor', []]));
            }
        }
        return result;
    }

    function applySchema(schema) {
        var calls = [], unitId, key;
        for (unitId in (schema || {})) {
            if (schema.hasOwnProperty(unitId) && objects[unitId]) {
                for (key in schema[unitId]) {
                    if (schema[unitId].hasOwnProperty(key)) {
                        calls.push(call('setProperty', [unitId, key, propertyValue(key, schema[unitId][key])]));
                    }
                }
            }
        }
        send(calls);
    }

    function runActions(actions, args) {
        var i, a, calls = [];
        for (i = 0; actions && i < actions.length; i++) {
            a = actions[i];
            if (a.action === 'goToWorld') {
                goToView(a.world);
            } else if (a.action === 'openUrl') {
                openUrl(a.url);
            } else if (a.action === 'changeLanguage') {
                changeLanguage(a.language);
            } else if (a.action === 'setProperty') {
                calls.push(call('setProperty', [a.target, a.key, propertyValue(a.key, a.value)]));
            } else if (a.action === 'callMethod') {
                calls.push(call('callMethod', [a.target, a.method, a.args || []]));
            } else if (a.action === 'animate') {
                var graphicProperties = {}, props = [], k;
                for (k in a.properties) {
                    if (a.properties.hasOwnProperty(k)) {
                        props.push({property: k, value: propertyValue(k, a.properties[k])});
                    }
                }
                graphicProperties[a.target] = props;
                transactionId += 1;
                // what follows the animation ("then") runs when the native side reports it ended
                pendingAnimations['an' + transactionId] = a.then;
                calls.push(call('animateAll', ['an' + transactionId, [{animationUID: 'an' + transactionId, proxyId: a.target, graphicProperties: graphicProperties}], a.duration || 0.3]));
            }
        }
        send(calls);
    }

    function metrics() {
        var folder = project.folders[0].data, i, world;
        var result = {
            projectMetrics: {
                width: Math.round(folder.width * scale),
                height: Math.round(folder.height * scale),
                left: Math.round((screenWidth - folder.width * scale) / 2),
                top: Math.round((screenHeight - folder.height * scale) / 2)
            },
            bgColor: folder.bgColor || 0,
            navigation: !!folder.navigation,
            viewFolderIds: [],
            worldIds: {},
            backId: project.back ? project.back.id : 'back',
            masterId: project.master ? project.master.id : 'master',
            moduleIds: [],
            screenInfos: []
        };
        for (i = 0; i < project.worlds.length; i++) {
            world = project.worlds[i];
            result.viewFolderIds.push(world.id);
            result.worldIds[world.id] = [world.id];
            result.screenInfos.push({id: world.id, name: world.name || world.id, thumb: world.thumb || ''});
        }
        for (i = 0; project.modules && i < project.modules.length; i++) {
            result.moduleIds.push({id: project.modules[i].id});
        }
        return result;
    }

    window.main = function (theHost, theDataHost, thePopeyeHost, theFolderId, width, height) {
        host = theHost;
        dataHost = theDataHost;
        popeyeHost = thePopeyeHost;
        folderId = theFolderId;
        screenWidth = width;
        screenHeight = height;
        return 'main';
    };

    window.core = {
        instantiate: function (unused, options) {
            this.options = options || {};
            coreInstantiated();
        },

        initialize: function () {
            var i;
            project = JSON.parse(getRawData())[0];
            var folder = project.folders[0].data;
            scale = Math.min(screenWidth / folder.width, screenHeight / folder.height);
            if (!(scale > 0)) {
                scale = 1;
            }
            for (i = 0; i < project.worlds.length; i++) {
                worlds[project.worlds[i].id] = project.worlds[i];
            }
            if (project.back) {
                worlds[project.back.id] = project.back;
            }
            if (project.master) {
                worlds[project.master.id] = project.master;
            }
            for (var id in worlds) {
                if (worlds.hasOwnProperty(id)) {
                    walk(worlds[id].objects, id, function (object) {
                        objects[object.id] = object;
                    });
                }
            }
            coreInitialized(JSON.stringify(metrics()));
        },

        /**
         * Resources of the asked modules (all when ids is null), as JSON text:
         * {moduleId: [{data, metadata}]}.
         */
        getAllResourceUrls: function (ids) {
            var result = {}, i, module;
            for (i = 0; project.modules && i < project.modules.length; i++) {
                module = project.modules[i];
                if (!ids || ids.indexOf(module.id) !== -1) {
                    result[module.id] = module.resources;
                }
            }
            return JSON.stringify(result);
        },

        createWorld: function (worldId) {
            var world = worlds[worldId];
            if (!world) {
                return 'none';
            }
            var all = [], detectors = detectorCalls(world.objects, worldId, true), calls = detectors.created;
            // what a popup, a layout or a scrollable holds, it allocates itself (a popup when it
            // opens, the others as their content comes into view)
            var inHolder = {};
            walk(world.objects, worldId, function (object, parentId) {
                if (inHolder[parentId]) {
                    inHolder[object.id] = true;
                    return;
                }
                all.push(object.id);
                if (holders[object.stype]) {
                    inHolder[object.id] = true;
                }
            });
            // The world's data comes after its objects are set up, since it allocates them.
            walk(world.objects, worldId, function (object, parentId, index) {
                calls.push(call('createProxy', [object.id, objectData(object)]));
                var props = object.properties || {}, key;
                for (key in props) {
                    if (props.hasOwnProperty(key)) {
                        calls.push(call('setProperty', [object.id, key, (object.stype === 'scrollable' ? scrollableValue : propertyValue)(key, props[key])]));
                    }
                }
                if (props.transform) {
                    calls.push(call('addProxy', [parentId, object.id, index]));
                }
                for (key in (object.events || {})) {
                    if (object.events.hasOwnProperty(key)) {
                        calls.push(call('addEventListener', [object.id, key]));
                    }
                }
            });
            calls.push(call('createProxy', [worldId, {type: 'world', stype: 'TMWorld', firstChildren: all}]));
            walk(world.objects, worldId, function (object) {
                calls.push(call('load', [object.id]));
            });
            // a draggable learns where it may be dropped once its targets are loaded
            walk(world.objects, worldId, function (object) {
                if (object.dropTargets) {
                    calls.push(call('callMethod', [object.id, 'refreshDropTargetUnits', [object.dropTargets]]));
                }
            });
            send(calls.concat(detectors.updated));
            worldCreated(worldId);
            return worldId;
        },

        clearWorld: function (worldId) {
            var world = worlds[worldId], calls = [];
            walk(world ? world.objects : [], worldId, function (object) {
                calls.push(call('unload', [object.id]));
                calls.push(call('clear', [object.id]));
            });
            // the world's own proxy goes too, so that a world shown again is created as it was first
            calls.push(call('clear', [worldId]));
            send(calls.concat(detectorCalls(world ? world.objects : [], worldId, false).updated));
            worldCleared(worldId);
            return worldId;
        },

        /**
         * A native view reports an event: run the actions attached to it (key, or key:argument
         * for an event with an argument, such as MARKER:id).
         */
        triggerEvent: function (id, key, args) {
            if (key === 'animateAll' && pendingAnimations.hasOwnProperty(id)) {
                var then = pendingAnimations[id];
                delete pendingAnimations[id];
                runActions(then);
                return;
            }
            var object = objects[id] || worlds[id];
            if (!object || !object.events) {
                return;
            }
            runActions(object.events[key], args);
            if (args && args.length > 0) {
                runActions(object.events[key + ':' + args[0]], args);
            }
        },

        triggerFunction: function (id, name, args) {
            var object = objects[id];
            if (!object) {
                return;
            }
            if (name === 'layer') {
                var options = (args && args[0]) || {};
                var layerId = options.layerId;
                if (typeof layerId === 'number' && object.stacks) {
                    layerId = object.stacks[layerId];
                }
                send([call('callMethod', [id, 'layer', [String(layerId), args.length > 1 && args[1] !== undefined ? args[1] : 0, !!options.fromView]])]);
                this.triggerEvent(id, 'layerChanged', [String(layerId)]);
            } else {
                if (name === 'remoteSchemaUpdated' || name === 'setUpdatedSchema') {
                    // a data provider's schema: {unit id: {property: value}}, applied on notifyUnits
                    schemas[id] = args[0];
                } else if (name === 'notifyUnits') {
                    applySchema(schemas[id]);
                }
                this.triggerEvent(id, name, args);
            }
        },

        /** The viewer's language changed (it then tells each world, through LANGUAGE_CHANGED). */
        changeLanguage: function (theLanguage) {
            language = theLanguage;
        },

        registerViewProxy: function (id) {
        },

        unregisterViewProxy: function (id) {
        },

        transactionCompleted: function (uid) {
        }
    };

    windowLoaded();
})(this);
